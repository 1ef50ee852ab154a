package com.galnevan.android.mtk.api.bio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.PBSecurity;
import com.galnevan.android.mtk.biometrics.BiometryConstants;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometry;
import com.galnevan.android.mtk.biometrics.IPBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.IPBBiometryGUI;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryTrust;
import com.galnevan.android.mtk.biometrics.PBBiometryTrustInternal;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

import java.util.List;

/**
 * This class is the main interface for accessing the Precise BioMatch Mobile Android implementation.<p>
 * Before use, the library must be initialized.
 * When required read access to enrolled fingers and their templates can be accessed using a {@link PBBiometryDatabase}
 * class instantiation.
 */
public class PBBiometry implements BiometryConstants {

	/**
	 * Construct a instance of this class with the specified parameters.
	 * The connection is established once the initialized method of the
	 * callback has been called.
	 * @param context the context
	 * @param callback the callback object
	 */
	public PBBiometry(Context context, PBInitializedCallback callback) {
		// Kept because the connection callbacks below report initialized and uninitialized through
		// it long after the constructor returns.
		this.callback = callback;
		this.context = context;
		
		Intent bioIntent = new Intent("com.galnevan.android.intent.BiometryService");
		
// Resolve the service that handles the intent and bind to it explicitly.
		PackageManager pm = context.getPackageManager();
		// Android refuses implicit intents for bindService, so the action is resolved to one
		// component and the intent is made explicit. resolveService returns null when nothing on
		// the device handles the action.
		ResolveInfo info = pm.resolveService(bioIntent, 0);
		// Failure is reported synchronously, before the constructor returns. Success only arrives
		// later on the main thread via onServiceConnected, so callers must not use the object
		// until initialized fires.
		if (info == null) {
// The intent does not resolve to a service on this device. Leave now!
			callback.initializationFailed();
		}
		else {
			ComponentName cn = new ComponentName(info.serviceInfo.packageName,
					info.serviceInfo.name);
			bioIntent.setComponent(cn);
			// When bindService returns false no connection callback will follow, so failure has to
			// be reported here.
			boolean res = this.context.bindService(bioIntent, connection, Context.BIND_AUTO_CREATE);
			if (res == false) {
				callback.initializationFailed();
			}
		}
	}
	
	/**
	 * Closes the library.
	 * After this method is called the object cannot be used to execute any of the
	 * methods available.
	 * @throws PBBiometryException if the library is not initialized
	 */
	public void close() throws PBBiometryException {
		checkInitializedOrThrowException();
		try {
			BiometryErrorCode error = new BiometryErrorCode();
			// Cancel first so a running operation on the service stops before the binding is
			// dropped. Its error code is ignored and a remote failure is only logged, so unbinding
			// always happens.
			pbBiometry.cancel(error);
		} catch (RemoteException e) {
			PBLog.logW("MTKA API", "Remote exception when calling cancel at close", e);
		}
		// unbindService does not trigger onServiceDisconnected, so the flag and the uninitialized
		// callback are set by hand below. With context nulled the object cannot be reused; a
		// second close fails the initialized check with code 4.
		context.unbindService(connection);
		context = null;
		setInitialized(false);
		callback.uninitialized();
	}
	
	/**
	 * Check if the library is initialized
	 * @return <code>true</code> if the library is initialized, otherwise <code>false</code>
	 */
	public synchronized boolean isInitialized() {
		return isBound;
	}
	
	/**
	 * Enroll a finger
	 * @param finger the finger to enroll
	 * @param database the database that contains the enrolled templates
	 * @param gui the gui implementation object
	 * @param nbrOfImages the number of images to enroll
	 * @param config the biometry enroll configuration
	 * @param guiConfig the gui configuration bundle
	 * @throws PBBiometryException if an error code is returned from the underlying library 
	 */
	public void enrollFinger(PBBiometryFinger finger, PBBiometryDatabase database, 
			PBBiometryGUI gui, int nbrOfImages, PBBiometryEnrollConfig config, Bundle guiConfig) 
					throws PBBiometryException {
		
		// Every operation first needs a live binding (code 4), then its required arguments
		// non-null (code 1). gui and guiConfig are optional and pass to the service as null.
		checkInitializedOrThrowException();
		checkNotNullParam(finger);
		checkNotNullParam(database);
		checkNotNullParam(config);

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryDatabase dbWrapper = null;
			if (database != null) {
				dbWrapper = new PBBiometryDatabaseWrapper(database);
			}
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}

			// clientAliveCallback is an empty binder stub handed to every blocking call, so the
			// service holds a binder from this client.
			pbBiometry.enrollFinger(clientAliveCallback, 
					finger, dbWrapper, guiWrapper, nbrOfImages, 
					config, guiConfig, error);
			// The service reports failure through the error holder, not the return value; any
			// non-zero code becomes an exception carrying the same code.
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling enrollFinger", e);
			// Every binder failure maps to the single code 16; the RemoteException detail survives
			// only in the log.
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}
	
	/**
	 * Verification is carried out with the input images also matching any of the
	 * fingers provided in the list with enrolled templates from the database.
	 * 
	 * @param fingers the list of fingers to verify against
	 * @param database the database that contains the enrolled templates
	 * @param gui the gui implementation object
	 * @param verifier a verifier instance
	 * @param verifyConfig verifier configuration object
	 * @param guiConfig the gui configuration bundle
	 * @return the finger associated with a matching template
	 * @throws PBBiometryException if an error code is returned from the underlying library 
	 */
	public PBBiometryFinger verifyFingers(List<PBBiometryFinger> fingers, PBBiometryDatabase database, 
			PBBiometryGUI gui, PBBiometryVerifier verifier, 
			PBBiometryVerifyConfig verifyConfig, Bundle guiConfig)
					throws PBBiometryException {

		checkInitializedOrThrowException();
		checkNotNullParam(fingers);
		checkNotNullParam(database);
		checkNotNullParam(verifyConfig);
		// Checked before the list size, so a rejected template type fails even with an empty list.
		checkVerificationTemplateType(verifyConfig.getTemplateType());
		
		// At least one and at most 5000 fingers: 0 or 5001 fails with code 1 before any remote
		// call.
		if (fingers.isEmpty() || fingers.size() > 5000) {
			throw new PBBiometryException(PB_ERROR_INVALID_PARAMETER);
		}

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryDatabase dbWrapper = null;
			if (database != null) {
				dbWrapper = new PBBiometryDatabaseWrapper(database);
			}
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}
			PBBiometryVerifierWrapper verifierWrapper = null;
			if (verifier != null) {
				verifierWrapper = new PBBiometryVerifierWrapper(verifier);
			}
			// The matching finger is returned only when the error code is zero.
			PBBiometryFinger finger = pbBiometry.verifyFingers(clientAliveCallback,
					fingers, dbWrapper, guiWrapper, verifierWrapper, verifyConfig,
					guiConfig, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
			return finger;
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling verifyFingers", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}
	
	/**
	 * Enroll a device owner trust.
	 *
	 * @param id the device scoped id to add the trust template into
	 * @param trusteeName the name of the trustee associated with the device owner id
	 * @param trustee the trustee template
	 * @param far the False Acceptance Rate (FAR) that is needed for this trust check
	 * @throws PBBiometryException if an error code is returned from the underlying library 
	 */
	public void enrollOwnerTrust(int id, String trusteeName, byte [] trustee, PBBiometryVerifyConfig.PBFalseAcceptRate far) 
			throws PBBiometryException {

		checkInitializedOrThrowException();
		// trustee is not checked and goes to the service as given, null included.
		checkNotNullParam(trusteeName);
		checkNotNullParam(far);
		
		try {
			BiometryErrorCode error = new BiometryErrorCode();
			// far crosses the binder as its toString() text, so overriding toString or renaming
			// the constant changes what the service receives.
			pbBiometry.enrollOwnerTrust(id, trusteeName, trustee, far.toString(), error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling enrollOwnerTrust", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Remove the trust with the trust id supplied
	 * 
	 * @param id the device scoped trust id
	 * @throws PBBiometryException if an error code is returned from the underlying library 
	 */
	public void removeOwnerTrust(int id) throws PBBiometryException {
		// id is passed without range checks; an unknown id is handled by the service and reported
		// through error.
		checkInitializedOrThrowException();
		
		try {
			BiometryErrorCode error = new BiometryErrorCode();
			pbBiometry.removeOwnerTrust(id, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling removeOwnerTrust", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Get the enrolled trust id's and their names
	 * @return the list of meta data for the enrolled trusts
	 * @throws PBBiometryException if an error code is returned from the underlying library 
	 */
	public List<PBBiometryTrust> getEnrolledTrusts() throws PBBiometryException {
		checkInitializedOrThrowException();
		
		try {
			BiometryErrorCode error = new BiometryErrorCode();
			List<PBBiometryTrustInternal> trusts = pbBiometry.getEnrolledTrusts(error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
			// The raw cast hands out the service's list as the public element type without copying
			// or converting elements.
			return (List) trusts;
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling getEnrolledTrusts", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Verify the device owner and return all enrolled and successfully verified trusts
	 * 
	 * @param gui the gui implementation object
	 * @param verifyConfig verifier configuration object
	 * @param guiConfig the gui configuration bundle
	 * @return list with the trusts that were verified
	 * @throws PBBiometryException if an error code is returned from the underlying library
	 */
	public List<PBBiometryTrust> verifyOwner(PBBiometryGUI gui,
										   PBBiometryVerifyConfig verifyConfig, Bundle guiConfig)
			throws PBBiometryException {

		checkInitializedOrThrowException();
		checkNotNullParam(verifyConfig);
		// Same template type rule as verifyFingers; no finger list or database is passed here.
		checkVerificationTemplateType(verifyConfig.getTemplateType());

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}

			List<PBBiometryTrustInternal> trusts = pbBiometry.verifyOwner(clientAliveCallback,
					guiWrapper, verifyConfig, guiConfig, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
			return (List) trusts;
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling verifyOwner", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Verify the device owner for approval and return all enrolled and successfully verified trusts
	 *
	 * @param gui the gui implementation object
	 * @param verifyConfig verifier configuration object
	 * @param guiConfig the gui configuration bundle
	 * @return list with the trusts that were verified
	 * @throws PBBiometryException if an error code is returned from the underlying library
	 */
	public List<PBBiometryTrust> verifyOwnerForApprove(PBBiometryGUI gui,
											   PBBiometryVerifyConfig verifyConfig, Bundle guiConfig)
			throws PBBiometryException {

		checkInitializedOrThrowException();
		checkNotNullParam(verifyConfig);
		checkVerificationTemplateType(verifyConfig.getTemplateType());

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}

			// Same checks and result handling as verifyOwner; only the remote method differs.
			List<PBBiometryTrustInternal> trusts = pbBiometry.verifyOwnerForApprove(clientAliveCallback,
					guiWrapper, verifyConfig, guiConfig, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
			return (List) trusts;
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling verifyOwnerForApprove", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Capture a fingerprint but no processing.
	 * 
	 * @param gui the gui implementation object
	 * @param guiConfig the gui configuration bundle
	 * @throws PBBiometryException if an error code is returned from the underlying library
	 */
	public void captureImages(PBBiometryGUI gui, Bundle guiConfig)
					throws PBBiometryException {
		checkInitializedOrThrowException();

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}
			// Images and events come back through the gui wrapper while this call blocks; nothing
			// is returned.
			pbBiometry.captureImages(clientAliveCallback, guiWrapper, guiConfig, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling captureImages", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Capture a fingerprint but no processing.
	 *
	 * @param gui the gui implementation object
	 * @param minQuality the minimal quality
	 * @param minArea the minimal area
	 * @param guiConfig the gui configuration bundle
	 * @throws PBBiometryException if an error code is returned from the underlying library
	 */
	public void captureImages(PBBiometryGUI gui, int minQuality, int minArea, Bundle guiConfig)
			throws PBBiometryException {
		checkInitializedOrThrowException();

		try {
			BiometryErrorCode error = new BiometryErrorCode();
			IPBBiometryGUI guiWrapper = null;
			if (gui != null) {
				guiWrapper = new PBBiometryGUIWrapper(gui);
			}
			// minQuality and minArea are passed to the service unchecked.
			pbBiometry.captureImagesWithMinValues(clientAliveCallback, guiWrapper, minQuality, minArea, guiConfig, error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling captureImages", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Cancels any ongoing Biometry operations
	 * @throws PBBiometryException if an error code is returned from the underlying library
	 */
	public void cancel() throws PBBiometryException {
		checkInitializedOrThrowException();
		try {
			BiometryErrorCode error = new BiometryErrorCode();
			// Unlike close, a non-zero cancel error or a remote failure is raised to the caller
			// here.
			pbBiometry.cancel(error);
			if (error.getErrorCode() != 0) {
				throw new PBBiometryException(error.getErrorCode());
			}
		} catch (RemoteException e) {
			PBLog.logE("MTKA API", "Remote exception when calling cancel", e);
			throw new PBBiometryException(PB_ERROR_REMOTE);
		}
	}

	/**
	 * Start the UI for the manage device owners fingers.
	 * @param context The Android context
	 *
	 */
	public static void manageDeviceOwnerFingers(Context context) {

		// Static: needs no binding or initialization.
		final String ACTION_ENROLL = "com.galnevan.android.intent.Enroll";
				
    	Intent intent = new Intent(ACTION_ENROLL);
        // NEW_TASK is required when context is not an Activity; combined with CLEAR_TASK any
        // existing task for the activity is cleared first. If nothing handles the action,
        // startActivity throws ActivityNotFoundException.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	
		// Start the enroll activity
		context.startActivity(intent);
	}

	/*
	 * Private implementation of the internal service callback interface
	 */
	private IPBClientAlive clientAliveCallback = new IPBClientAlive.Stub() {
// Nothing is processed here
	};
	
	/*
	 * Private implementation of the internal service connection interface
	 */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A service failing the genuineness check is handled like a disconnect, so the
            // callback gets uninitialized and pbBiometry stays null.
            if(!PBSecurity.isServiceGenuine(context, className)) {
                onServiceDisconnected(className);
            } else {
                pbBiometry = IPBBiometry.Stub.asInterface(binder);
                // The flag is set before initialized fires, so the callback may call operations
                // immediately.
                setInitialized(true);
                if (callback != null) {
                    callback.initialized();
                }
            }
        }
        
        // The system also calls this when the service process dies; every call then fails with
        // code 4 until onServiceConnected runs again.
        public void onServiceDisconnected(ComponentName className) {
            setInitialized(false);
            pbBiometry = null;
            if (callback != null) {
                callback.uninitialized();
            }
        }
    };
    
    /**
     * Synchronized together with isInitialized so a flag written on the main thread is visible to
     * callers on other threads.
     */
    private synchronized void setInitialized(boolean initialized) {
    	isBound = initialized;
    }

    private void checkInitializedOrThrowException() throws PBBiometryException {
     	if (!isInitialized()) {
    		throw new PBBiometryException(PB_ERROR_NOT_INITIALIZED);
    	}
    }
    
    private void checkNotNullParam(Object obj) throws PBBiometryException {
    	if (obj == null) {
    		throw new PBBiometryException(PB_ERROR_INVALID_PARAMETER);
    	}
    }

	/**
	 * Verification rejects these ANSI 378 and ISO 19794 template types with code 1; every other
	 * type passes.
	 */
	private void checkVerificationTemplateType(PBBiometryTemplate.PBBiometryTemplateType tt) throws PBBiometryException {
		if (tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeANSI378_2004 ||
			tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeANSI378_2009 ||
			tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISO19794_2005 ||
			tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISO19794_2011 ||
			tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard19794_2005 ||
			tt == PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard19794_2011) {
			throw new PBBiometryException(PB_ERROR_INVALID_PARAMETER);
		}
	}

	private PBInitializedCallback callback;
	private boolean isBound = false;
	private IPBBiometry pbBiometry = null;
	private Context context;
}
