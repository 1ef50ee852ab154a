/*
 * Declares the calls of the biometry service, with a Stub base class that the service extends.
 * Every call fills a BiometryErrorCode holder that the caller passes in; a RemoteException is
 * separate from that holder. The blocking operations (enroll, verify, verify owner, capture) also
 * take the client's IPBClientAlive token. Where progress is shown, they take an IPBBiometryGUI and
 * a Bundle of GUI settings as well. The client's template store and matcher travel as
 * IPBBiometryDatabase and IPBBiometryVerifier.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of the biometry service (action com.galnevan.android.intent.BiometryService), in the
 * form the aidl tool gives. The binder is used in-process: asInterface hands back the local
 * implementation and no Parcel proxy exists. Each call reports its error code in error.
 */
public interface IPBBiometry extends IInterface {

	/**
	 * The Stub is its own Binder. Attaching itself under DESCRIPTOR is what lets asInterface
	 * recover it through queryLocalInterface.
	 */
	public static abstract class Stub extends android.os.Binder implements IPBBiometry {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometry";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IPBBiometry interface; null when the binder is not a local
		 * IPBBiometry.
		 */
		public static IPBBiometry asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns the attached object only when the binder lives in this
			// process. A remote binder therefore yields null, and because no proxy class exists,
			// asInterface returns null as well.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPBBiometry) {
				return (IPBBiometry) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is the binder itself, so it returns this.
			return this;
		}
	}

	/**
	 * cancel takes no IPBClientAlive token, only the error holder.
	 */
	void cancel(BiometryErrorCode error) throws RemoteException;

	void enrollFinger(IPBClientAlive clientAlive, PBBiometryFinger finger, IPBBiometryDatabase database,
			IPBBiometryGUI gui, int nbrOfImages, PBBiometryEnrollConfig config, Bundle guiConfig,
			BiometryErrorCode error) throws RemoteException;

	/**
	 * Takes the candidate fingers, the client's store and matcher, and the display, and returns
	 * one PBBiometryFinger. The outcome also depends on error, so read the holder before using the
	 * result.
	 */
	PBBiometryFinger verifyFingers(IPBClientAlive clientAlive, List<PBBiometryFinger> fingers,
			IPBBiometryDatabase database, IPBBiometryGUI gui, IPBBiometryVerifier verifier,
			PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException;

	/**
	 * The false accept rate arrives as a String, the name of a PBFalseAcceptRate constant. The
	 * trustee data is a raw byte array.
	 */
	void enrollOwnerTrust(int id, String trusteeName, byte[] trustee, String falseAcceptRate,
			BiometryErrorCode error) throws RemoteException;

	void removeOwnerTrust(int id, BiometryErrorCode error) throws RemoteException;

	List<PBBiometryTrustInternal> getEnrolledTrusts(BiometryErrorCode error) throws RemoteException;

	/**
	 * verifyOwner and verifyOwnerForApprove take the same arguments and both return the matching
	 * trusts as PBBiometryTrustInternal.
	 */
	List<PBBiometryTrustInternal> verifyOwner(IPBClientAlive clientAlive, IPBBiometryGUI gui,
			PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException;

	List<PBBiometryTrustInternal> verifyOwnerForApprove(IPBClientAlive clientAlive, IPBBiometryGUI gui,
			PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException;

	void captureImages(IPBClientAlive clientAlive, IPBBiometryGUI gui, Bundle guiConfig,
			BiometryErrorCode error) throws RemoteException;

	/**
	 * minQuality and minArea are the only difference from captureImages.
	 */
	void captureImagesWithMinValues(IPBClientAlive clientAlive, IPBBiometryGUI gui, int minQuality,
			int minArea, Bundle guiConfig, BiometryErrorCode error) throws RemoteException;
}
