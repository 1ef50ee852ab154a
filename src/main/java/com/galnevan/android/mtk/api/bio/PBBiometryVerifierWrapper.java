/*
 * Exposes a PBBiometryVerifier through the IPBBiometryVerifier binder stub. Each call turns the
 * rate string into a PBFalseAcceptRate and delegates to the verifier. A PBBiometryException is not
 * rethrown: its error is written into the caller's BiometryErrorCode and false is returned, so a
 * false result alone does not separate a mismatch from a failure.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryVerifier;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * PBBiometry Verifier wrapper.
 */
public class PBBiometryVerifierWrapper extends IPBBiometryVerifier.Stub {

    private final PBBiometryVerifier verifier;

    public PBBiometryVerifierWrapper(PBBiometryVerifier verifier) {
        super();
        this.verifier = verifier;
    }

    @Override
    public boolean verifyTemplate(PBBiometryTemplate probeTemplate,
            PBBiometryTemplate referenceTemplate, String falseAcceptRate, BiometryErrorCode error) throws RemoteException {
        try {
            // Enum valueOf throws IllegalArgumentException for an unknown rate name, and
            // NullPointerException for null; neither is caught here.
            return verifier.verifyTemplate(probeTemplate, referenceTemplate,
                    PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(falseAcceptRate));
        } catch (PBBiometryException e) {
            error.setErrorCode(e.getBiometryError());
        }
        // Reached only after the catch has set the error code.
        return false;
    }

    @Override
    public boolean verifyTemplateSmartcard(PBBiometryTemplate probeTemplate,
            PBBiometryFinger referenceFinger, String falseAcceptRate, BiometryErrorCode error) throws RemoteException {
        try {
            return verifier.verifyTemplateSmartcard(probeTemplate, referenceFinger,
                    PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(falseAcceptRate));
        } catch (PBBiometryException e) {
            error.setErrorCode(e.getBiometryError());
        }
        return false;
    }
}
