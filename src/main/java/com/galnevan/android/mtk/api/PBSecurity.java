/*
 * Decides whether the library may bind to a service by comparing the signing certificates of two
 * installed packages through the PackageManager. The check is by package name only, so any
 * component in a package that matches passes.
 */
package com.galnevan.android.mtk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks the services the library binds to.
 */
public class PBSecurity {

	/**
	 * A service is genuine when its package is signed with the same certificate as the calling
	 * app. Unsigned, unknown or differently signed packages are refused.
	 */
	public static boolean isServiceGenuine(Context context, ComponentName service) {
		// A null argument gives false instead of throwing, so callers can pass an unresolved
		// component directly.
		if (context == null || service == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// Any result other than SIGNATURE_MATCH is refused, including the result for a package
		// that is not installed.
		return pm.checkSignatures(context.getPackageName(), service.getPackageName())
				== PackageManager.SIGNATURE_MATCH;
	}
}
