/*
 * Declares the matcher that the app implements and the service asks in place of its own.
 * IPBBiometryVerifier mirrors these calls, but it passes the false accept rate as a String instead
 * of the enum.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * Matcher implemented by the app, which the service asks instead of its own: verifyTemplate for a
 * reference template from the database, verifyTemplateSmartcard for a finger whose reference is
 * kept on a smart card.
 */
public interface PBBiometryVerifier {

	boolean verifyTemplate(PBBiometryTemplate probe, PBBiometryTemplate reference,
			PBBiometryVerifyConfig.PBFalseAcceptRate falseAcceptRate) throws PBBiometryException;

	/**
	 * Only the reference finger is given, not its template, so the implementation has to compare
	 * against the data kept on the card itself.
	 */
	boolean verifyTemplateSmartcard(PBBiometryTemplate probe, PBBiometryFinger reference,
			PBBiometryVerifyConfig.PBFalseAcceptRate falseAcceptRate) throws PBBiometryException;
}
