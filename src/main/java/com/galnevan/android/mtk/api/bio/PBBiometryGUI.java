/*
 * Declares the progress display that the app implements. IPBBiometryGUI carries the same four
 * calls across the binder, but there the event travels as an int eventId instead of this enum.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;

/**
 * User interface implemented by the app. Its methods are called from the service's thread, not
 * the UI thread.
 */
public interface PBBiometryGUI {

	/**
	 * Adding or reordering constants changes their ordinal values. The binder side carries events
	 * as plain ints, so both sides must agree on the numbering.
	 */
	enum PBEvent {
		PBEventPromptSwipeFinger,
		PBEventAlertSwipeTooFast,
		PBEventAlertQualityTooBad,
		PBEventAlertAreaTooSmall,
		PBEventAlertImageCaptured,
		PBEventAlertTemplateExtracted,
		PBEventAlertTemplateEnrolled,
		PBEventAlertFingerRejected
	}

	void displayEvent(PBEvent event, PBBiometryFinger finger) throws PBBiometryException;

	void displayImage(PBBiometryImage image) throws PBBiometryException;

	void displayChosenImage(PBBiometryImage image) throws PBBiometryException;

	void displayQuality(int quality, int area, int vquality, int varea) throws PBBiometryException;
}
