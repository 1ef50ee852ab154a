/*
 * Each error code is its own power of two, so no two codes share a bit; DisplayStrings maps single
 * codes back to names.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * Error codes of the biometry library; 0 means success. PBBiometry itself raises 1, 4 and 16,
 * the service raises the others.
 */
public interface BiometryConstants {
	int PB_ERROR_INVALID_PARAMETER = 1;
	int PB_ERROR_CANCELLED = 2;
	int PB_ERROR_NOT_INITIALIZED = 4;
	int PB_ERROR_TIMEOUT = 8;
	int PB_ERROR_REMOTE = 16;
	int PB_ERROR_DATABASE = 32;
}
