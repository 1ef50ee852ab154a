/*
 * Holder that the caller creates and the service fills. It starts at 0, so a call that never sets
 * it reads as success.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * Out-parameter of the biometry service calls and callbacks: the error code, 0 on success.
 */
public class BiometryErrorCode {

	private int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
