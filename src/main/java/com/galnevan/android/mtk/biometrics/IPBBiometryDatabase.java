/*
 * Binder form of the client's template store. The service calls these methods and each one reports
 * through a BiometryErrorCode. The client extends Stub to answer them. asInterface resolves only
 * an implementation in the same process, so the store has to live there.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Template store of the client that the biometry service calls back into, in the form the aidl
 * tool gives.
 */
public interface IPBBiometryDatabase extends IInterface {

	/**
	 * Extending Binder and attaching itself under DESCRIPTOR makes this object its own binder.
	 */
	public static abstract class Stub extends android.os.Binder implements IPBBiometryDatabase {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryDatabase";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IPBBiometryDatabase interface; null when the binder is not a local
		 * IPBBiometryDatabase.
		 */
		public static IPBBiometryDatabase asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process has no local interface under DESCRIPTOR, so the lookup
			// gives null and so does the method.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPBBiometryDatabase) {
				return (IPBBiometryDatabase) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is the binder itself.
			return this;
		}
	}

	/**
	 * These are the PBBiometryDatabase operations, but a failure sets error instead of throwing,
	 * so the caller must read the holder after each call.
	 */
	boolean insertTemplate(PBBiometryTemplate template, PBBiometryFinger finger, BiometryErrorCode error) throws RemoteException;

	PBBiometryTemplate getTemplate(PBBiometryFinger finger, BiometryErrorCode error) throws RemoteException;

	boolean deleteTemplate(PBBiometryFinger finger, BiometryErrorCode error) throws RemoteException;

	boolean isTemplateEnrolled(PBBiometryFinger finger, BiometryErrorCode error) throws RemoteException;

	/**
	 * The returned list and error arrive together; read error before relying on the list.
	 */
	List<PBBiometryFinger> getEnrolledFingers(BiometryErrorCode error) throws RemoteException;
}
