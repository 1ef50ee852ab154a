/*
 * Declares the store that the app implements for enrolled templates. IPBBiometryDatabase carries
 * the same five operations across the binder, where they report failure through a
 * BiometryErrorCode instead of throwing.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.List;

/**
 * Template store implemented by the app. The service stores enrolled templates through it and
 * reads them back to verify.
 */
public interface PBBiometryDatabase {

	/**
	 * Every method is keyed by a PBBiometryFinger. That class defines no equals or hashCode, so
	 * implementations have to match on getUserId and getPosition, not on the instance.
	 */
	boolean insertTemplate(PBBiometryTemplate template, PBBiometryFinger finger) throws PBBiometryException;

	/**
	 * Returns null when the finger has no template.
	 */
	PBBiometryTemplate getTemplate(PBBiometryFinger finger) throws PBBiometryException;

	boolean deleteTemplate(PBBiometryFinger finger) throws PBBiometryException;

	boolean isTemplateEnrolled(PBBiometryFinger finger) throws PBBiometryException;

	List<PBBiometryFinger> getEnrolledFingers() throws PBBiometryException;
}
