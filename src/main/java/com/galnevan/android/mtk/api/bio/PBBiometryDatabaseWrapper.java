/*
 * Adapts a caller's PBBiometryDatabase to the IPBBiometryDatabase binder stub, so the service can
 * insert, read, delete and list templates through it. Each method forwards to the database method
 * of the same name. A PBBiometryException thrown by the database is not passed on; its code is
 * written into the BiometryErrorCode out-parameter. PBBiometry builds one of these for each
 * enrollFinger or verifyFingers call and hands it to the service with that call.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.List;

public class PBBiometryDatabaseWrapper extends IPBBiometryDatabase.Stub {

	public PBBiometryDatabaseWrapper(PBBiometryDatabase database) {
		this.database = database;
	}

	@Override
	public final boolean insertTemplate(PBBiometryTemplate template,
			PBBiometryFinger desc, BiometryErrorCode error) throws RemoteException {
		PBLog.logE("MTKA Library", "PBBiometryDatabaseWrapper.insertTemplate called");
		boolean result = false;
		// If the database throws, result stays false and only error tells a failure apart from a
		// plain false, so the service must check error as well as the return value.
		try {
			result = database.insertTemplate(template, desc);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
		return result;
	}

	@Override
	public PBBiometryTemplate getTemplate(PBBiometryFinger desc, BiometryErrorCode error) throws RemoteException {
		PBBiometryTemplate template = null;
		try {
			// Returns null when the database throws, with the code in error.
			template = database.getTemplate(desc);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
		return template;
	}

	@Override
	public boolean deleteTemplate(PBBiometryFinger desc, BiometryErrorCode error) throws RemoteException {
		boolean result = false;
		try {
			result = database.deleteTemplate(desc);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
		return result;
	}

	@Override
	public boolean isTemplateEnrolled(PBBiometryFinger desc, BiometryErrorCode error) throws RemoteException {
		boolean result = false;
		try {
			result = database.isTemplateEnrolled(desc);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
		return result;
	}

	@Override
	public List<PBBiometryFinger> getEnrolledFingers(BiometryErrorCode error) throws RemoteException {
		// Stays null when the database throws, so the service gets a null list together with the
		// error code.
		List<PBBiometryFinger> fingers = null;
		try {
			fingers = database.getEnrolledFingers();
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}

		return fingers;
	}

	/**
	 * Set once in the constructor and never checked for null here; PBBiometry only builds a
	 * wrapper after checkNotNullParam has passed for the database.
	 */
	private final PBBiometryDatabase database;	
}
