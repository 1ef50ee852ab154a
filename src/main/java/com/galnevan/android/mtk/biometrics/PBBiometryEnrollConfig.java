package com.galnevan.android.mtk.biometrics;

/**
 * Configuration of an enrollment; the service's defaults apply.
 */
public class PBBiometryEnrollConfig {
}
