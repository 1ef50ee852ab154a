/*
 * Adapts a caller's PBBiometryGUI to the IPBBiometryGUI binder stub, so the service can report
 * progress, images and quality values during capture, enrollment and verification. displayEvent
 * turns the service's integer event ids into PBBiometryGUI.PBEvent values. The other methods pass
 * their arguments straight to the GUI. As in the database wrapper, a PBBiometryException thrown by
 * the GUI is not passed on; its code is written into the BiometryErrorCode out-parameter.
 * PBBiometry builds one only when the caller supplies a non-null gui.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryGUI;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;

public class PBBiometryGUIWrapper extends IPBBiometryGUI.Stub {

	public PBBiometryGUIWrapper(PBBiometryGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Each event id is a group base plus an offset, with prompts from 0x1000 and alerts from
	 * 0x2000. For example, PB_EVENT_ALERT_IMAGE_CAPTURED is 0x2000 + 7 = 0x2007, and
	 * PB_EVENT_PROMPT_SWIPE_FINGER is 0x1000 + 3 = 0x1003.
	 */
	static final private int PB_EVENT_PROMPT 				= 0x1000;
	static final private int PB_EVENT_PROMPT_SWIPE_FINGER 	= (PB_EVENT_PROMPT + 3);
	static final private int PB_EVENT_ALERT					= 0x2000;
	static final private int PB_EVENT_ALERT_SWIPE_TOO_FAST 	= (PB_EVENT_ALERT + 1);
	static final private int PB_EVENT_ALERT_QUALITY_TOO_BAD 	= (PB_EVENT_ALERT + 5);
	static final private int PB_EVENT_ALERT_AREA_TOO_SMALL 	= (PB_EVENT_ALERT + 6);
	static final private int PB_EVENT_ALERT_IMAGE_CAPTURED 	= (PB_EVENT_ALERT + 7);
	static final public int PB_EVENT_ALERT_TEMPLATE_EXTRACTED = (PB_EVENT_ALERT + 11);
	static final public int PB_EVENT_ALERT_TEMPLATE_ENROLLED  = (PB_EVENT_ALERT + 12);
	static final public int PB_EVENT_ALERT_LATENT_FINGER = (PB_EVENT_ALERT + 15);
	static final public int PB_EVENT_ALERT_FINGER_REJECTED = (PB_EVENT_ALERT + 17);


	@Override
	public void displayEvent(int eventId, PBBiometryFinger potential, BiometryErrorCode error) throws RemoteException {
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayEvent called: " + eventId);
		// An id without a case, such as PB_EVENT_ALERT_LATENT_FINGER (0x2000 + 15) or any unknown
		// value, matches nothing here. The GUI is then not called and error is left as it was.
		switch (eventId) {
		// Worked case: the service sends 0x2001, which matches this case, and the GUI receives
		// PBEventAlertSwipeTooFast together with the potential finger.
		case PB_EVENT_ALERT_SWIPE_TOO_FAST:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertSwipeTooFast, potential);
			} catch (PBBiometryException e) {
				// Each case has its own catch, so a GUI failure for one event sets error and then
				// breaks out of the switch. No other case runs after it.
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_AREA_TOO_SMALL:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertAreaTooSmall, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_QUALITY_TOO_BAD:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertQualityTooBad, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_FINGER_REJECTED:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertFingerRejected, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_PROMPT_SWIPE_FINGER:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventPromptSwipeFinger, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_IMAGE_CAPTURED:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertImageCaptured, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_TEMPLATE_EXTRACTED:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertTemplateExtracted, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		case PB_EVENT_ALERT_TEMPLATE_ENROLLED:
			try {
				gui.displayEvent(PBBiometryGUI.PBEvent.PBEventAlertTemplateEnrolled, potential);
			} catch (PBBiometryException e) {
				error.setErrorCode(e.getBiometryError());
			}
			break;
		}
	}

	@Override
	public void displayImage(PBBiometryImage fingerPrint, BiometryErrorCode error) throws RemoteException {
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayImage called");
		try {
			// The image goes to the GUI exactly as the service sent it.
			gui.displayImage(fingerPrint);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
	}
	
	@Override
	public void displayChosenImage(PBBiometryImage fingerPrint, BiometryErrorCode error) throws RemoteException {
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayChosenImage called");
		try {
			gui.displayChosenImage(fingerPrint);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
	}

	@Override
	public void displayQuality(int quality, int area, int vquality, int varea, BiometryErrorCode error)
			throws RemoteException {
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayQuality called");
		try {
			// The four values are passed in this order, with no range checks, so the GUI must
			// accept whatever the service reports.
			gui.displayQuality(quality, area, vquality, varea);
		}
		catch (PBBiometryException e) {
			error.setErrorCode(e.getBiometryError());
		}
	}
			
	/**
	 * Set once in the constructor and used by every callback method.
	 */
	private final PBBiometryGUI gui;
}
