package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.BiometryConstants;
import com.galnevan.android.mtk.biometrics.DisplayStrings;

/**
 * This exception is thrown when the library throws an error. The error code used
 * for the exception must be interpreted carefully.
 */
public class PBBiometryException extends Exception implements BiometryConstants {

	/**
	 * For serialization compatibility
	 */
	private static final long serialVersionUID = -6935263895935265359L;

	/**
	 * Construct a instance of this class with the specified parameters
	 * @param biometryError the error that the exception represents
	 */
	public PBBiometryException(int biometryError) { 
		// Stored as given with no range check; zero is accepted although PBBiometry treats zero as
		// success.
		this.biometryError = biometryError;
	}

	/**
	 * Returns the internal error code.
	 * @return the internal error code
	 */
	public int getBiometryError() {
		return biometryError;
	}

	/**
	 * Returns the canonical error string for the internal error code.
	 * @return the canonical error name
	 */
	public String getErrorDisplayName() {
	    // The name comes from DisplayStrings for whatever code is stored.
	    return DisplayStrings.getErrorDisplayName(biometryError);
	}
	
	/* 
	 * Private members
	 */
	private int biometryError; 
}
