/*
 * Holder that the caller creates and the service fills. It starts at 0, so PCSCException.throwIf
 * treats a call that never sets it as a success.
 */
package com.galnevan.android.mtk.smartcard;

/**
 * Out-parameter of the smart card service calls: the PC/SC return code, 0 on success.
 */
public class SmartCardError {

	private int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
