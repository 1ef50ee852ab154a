/*
 * Turns the numeric codes of BiometryConstants into their constant names. It implements the
 * interface so it can use those constants without qualifying them.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * Canonical names of the error codes.
 */
public class DisplayStrings implements BiometryConstants {

	/**
	 * For example, 4 gives "PB_ERROR_NOT_INITIALIZED"; a code without a name gives
	 * "PB_ERROR_UNKNOWN (code)".
	 */
	public static String getErrorDisplayName(int errorCode) {
		// Only exact values match. A combined value such as 5, which is 1 plus 4, falls to default
		// and gives "PB_ERROR_UNKNOWN (5)".
		switch (errorCode) {
		case 0:
			return "PB_ERROR_NONE";
		case PB_ERROR_INVALID_PARAMETER:
			return "PB_ERROR_INVALID_PARAMETER";
		case PB_ERROR_CANCELLED:
			return "PB_ERROR_CANCELLED";
		case PB_ERROR_NOT_INITIALIZED:
			return "PB_ERROR_NOT_INITIALIZED";
		case PB_ERROR_TIMEOUT:
			return "PB_ERROR_TIMEOUT";
		case PB_ERROR_REMOTE:
			return "PB_ERROR_REMOTE";
		case PB_ERROR_DATABASE:
			return "PB_ERROR_DATABASE";
		default:
			return "PB_ERROR_UNKNOWN (" + errorCode + ")";
		}
	}
}
