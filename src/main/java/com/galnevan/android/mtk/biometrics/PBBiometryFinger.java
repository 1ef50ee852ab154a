/*
 * Immutable pair of a user id and a finger position. With no equals or hashCode, two instances
 * with the same values are still different keys.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * A finger of a user: the user id and the finger's position (1 right thumb .. 10 left little).
 */
public class PBBiometryFinger {

	private final int userId;
	private final int position;

	public PBBiometryFinger(int userId, int position) {
		this.userId = userId;
		this.position = position;
	}

	public int getUserId() {
		return userId;
	}

	public int getPosition() {
		return position;
	}
}
