/*
 * Immutable id and name pair, matching the int id and trustee name that
 * IPBBiometry.enrollOwnerTrust takes.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * A device owner trust: its device scoped id and the trustee's name.
 */
public class PBBiometryTrust {

	private final int id;
	private final String name;

	public PBBiometryTrust(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
