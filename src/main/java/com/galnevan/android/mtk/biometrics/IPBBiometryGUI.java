/*
 * Binder form of the client's progress display. The service calls these methods to report events,
 * images and quality values, and the client extends Stub to receive them. asInterface resolves
 * only an implementation in the same process.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * User interface of the client that the biometry service reports events, images and quality to,
 * in the form the aidl tool gives.
 */
public interface IPBBiometryGUI extends IInterface {

	/**
	 * Extending Binder and attaching itself under DESCRIPTOR makes this object its own binder.
	 */
	public static abstract class Stub extends android.os.Binder implements IPBBiometryGUI {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryGUI";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IPBBiometryGUI interface; null when the binder is not a local
		 * IPBBiometryGUI.
		 */
		public static IPBBiometryGUI asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process gives null here, and so does asInterface.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPBBiometryGUI) {
				return (IPBBiometryGUI) iin;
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
	 * The event is carried as an int instead of PBBiometryGUI.PBEvent, so the two sides must agree
	 * on the numbering.
	 */
	void displayEvent(int eventId, PBBiometryFinger finger, BiometryErrorCode error) throws RemoteException;

	void displayImage(PBBiometryImage image, BiometryErrorCode error) throws RemoteException;

	/**
	 * displayChosenImage takes the same arguments as displayImage; both report through error.
	 */
	void displayChosenImage(PBBiometryImage image, BiometryErrorCode error) throws RemoteException;

	void displayQuality(int quality, int area, int vquality, int varea, BiometryErrorCode error) throws RemoteException;
}
