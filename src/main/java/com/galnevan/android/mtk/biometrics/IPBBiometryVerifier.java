/*
 * Binder form of the client's matcher, which the service may ask instead of its own. The client
 * extends Stub to answer, and each call reports through a BiometryErrorCode. asInterface resolves
 * only an implementation in the same process.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Matcher of the client that the biometry service may ask to compare templates, in the form the
 * aidl tool gives. The false accept rate crosses by its name.
 */
public interface IPBBiometryVerifier extends IInterface {

	/**
	 * Extending Binder and attaching itself under DESCRIPTOR makes this object its own binder.
	 */
	public static abstract class Stub extends android.os.Binder implements IPBBiometryVerifier {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryVerifier";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IPBBiometryVerifier interface; null when the binder is not a local
		 * IPBBiometryVerifier.
		 */
		public static IPBBiometryVerifier asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process gives null here, and so does asInterface.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPBBiometryVerifier) {
				return (IPBBiometryVerifier) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/**
	 * falseAcceptRate is the name of a PBFalseAcceptRate constant. Renaming a constant changes the
	 * string that is sent, so both sides have to use the same names.
	 */
	boolean verifyTemplate(PBBiometryTemplate probe, PBBiometryTemplate reference, String falseAcceptRate,
			BiometryErrorCode error) throws RemoteException;

	/**
	 * The reference is a finger, not a template; the matching data stays on the card.
	 */
	boolean verifyTemplateSmartcard(PBBiometryTemplate probe, PBBiometryFinger reference, String falseAcceptRate,
			BiometryErrorCode error) throws RemoteException;
}
