/*
 * Empty binder interface: a client extends Stub to get a Binder object and passes it to the
 * service calls that take an IPBClientAlive. No methods are declared, so its only value is being a
 * binder that the client owns.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder token a client hands to the services with every blocking call, in the form the aidl tool
 * gives; it has no methods.
 */
public interface IPBClientAlive extends IInterface {

	public static abstract class Stub extends android.os.Binder implements IPBClientAlive {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBClientAlive";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * As in the other Stubs, null comes back for a null binder or one that is not local.
		 */
		public static IPBClientAlive asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPBClientAlive) {
				return (IPBClientAlive) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is the binder itself.
			return this;
		}
	}
}
