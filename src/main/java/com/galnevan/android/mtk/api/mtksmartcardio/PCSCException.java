/*
 * Turns failures of ISmartCard calls into one checked exception that carries the PC/SC code. There
 * are two sources of failure: throwIt handles a RemoteException from the binder, and throwIf reads
 * the SmartCardError holder. A call site therefore uses throwIt in its RemoteException catch and
 * throwIf once the call has returned.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import android.os.RemoteException;

import com.galnevan.android.mtk.smartcard.SmartCardError;

/**
 * Exception carrying a PC/SC return code, for example 0x8010000C (SCARD_E_NO_SMARTCARD).
 */
public class PCSCException extends Exception {

	private static final long serialVersionUID = 4181137171979130432L;

	/**
	 * SCARD_E_NO_SERVICE: the smart card service is not reachable.
	 */
	static final int SCARD_E_NO_SERVICE = -2146435043;

	/**
	 * The PC/SC return code.
	 */
	final int code;

	public PCSCException(int code) {
		// %08X prints the two's-complement bits of the int, so negative codes show as eight hex
		// digits; for example, SCARD_E_NO_SERVICE prints as 0x8010001D.
		super(String.format("PC/SC error 0x%08X", code));
		this.code = code;
	}

	/**
	 * A failed call to the service means the service is gone, so it always throws with
	 * SCARD_E_NO_SERVICE.
	 */
	static void throwIt(RemoteException e) throws PCSCException {
		PCSCException pe = new PCSCException(SCARD_E_NO_SERVICE);
		// initCause keeps the RemoteException reachable through getCause. This works only because
		// the constructor did not set a cause, and it may be called only once.
		pe.initCause(e);
		throw pe;
	}

	/**
	 * Throws when the service left a non-zero code in the error holder.
	 */
	static void throwIf(SmartCardError error) throws PCSCException {
		// Zero is the only success value. Every other code throws, negative ones included.
		if (error.getErrorCode() != 0) {
			throw new PCSCException(error.getErrorCode());
		}
	}
}
