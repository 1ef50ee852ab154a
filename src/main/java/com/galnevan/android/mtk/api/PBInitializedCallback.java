package com.galnevan.android.mtk.api;

/**
 * Told how the binding to a library service goes.
 */
public interface PBInitializedCallback {

	/**
	 * The service is bound and the object can be used.
	 */
	void initialized();

	/**
	 * The service could not be found or bound.
	 */
	void initializationFailed();

	/**
	 * The service was closed, lost or refused; the object cannot be used any more.
	 */
	void uninitialized();
}
