/*
 * Adds no fields or methods to PBBiometryTrust; only the type differs.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * A trust as the service hands it over; PBBiometry gives these out as PBBiometryTrust.
 */
public class PBBiometryTrustInternal extends PBBiometryTrust {

	public PBBiometryTrustInternal(int id, String name) {
		super(id, name);
	}
}
