/*
 * Declares a PC/SC style smart card service, with a Stub base class that the service extends.
 * Calls follow the PC/SC order. establishContext, with the client's IPBClientAlive token, returns
 * a context handle used by listReaders, connect, getStatusChange and cancel. connect returns a
 * card handle used by transmit, status, control, the transaction calls, the attribute calls and
 * disconnect. releaseContext ends the context. Every call writes its return code into a
 * SmartCardError, which PCSCException.throwIf turns into an exception.
 */
package com.galnevan.android.mtk.smartcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;

/**
 * Interface of the smart card service (action com.galnevan.android.intent.SmartCardService), in
 * the form the aidl tool gives. The binder is used in-process: asInterface hands back the local
 * implementation and no Parcel proxy exists. Each call reports its PC/SC return code in error.
 */
public interface ISmartCard extends IInterface {

	/**
	 * Extending Binder and attaching itself under DESCRIPTOR lets asInterface find this object
	 * through queryLocalInterface.
	 */
	public static abstract class Stub extends android.os.Binder implements ISmartCard {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.smartcard.ISmartCard";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an ISmartCard interface; null when the binder is not a
		 * local ISmartCard.
		 */
		public static ISmartCard asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process has no local interface, so asInterface returns null;
			// no proxy exists to fall back on.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISmartCard) {
				return (ISmartCard) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is the binder itself.
			return this;
		}
	}

	/**
	 * The returned long is a handle for the later calls, and it counts only when error reads 0.
	 */
	long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) throws RemoteException;

	void releaseContext(long context, SmartCardError error) throws RemoteException;

	String[] listReaders(long context, SmartCardError error) throws RemoteException;

	/**
	 * preferredProtocols[0] carries the accepted protocols in and the negotiated one out.
	 */
	long connect(long context, String reader, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException;

	/**
	 * reconnect works on an existing card handle rather than a context, and uses
	 * preferredProtocols in and out as connect does.
	 */
	long reconnect(long cardId, String reader, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException;

	/**
	 * Sends the raw command APDU bytes on the connected card and returns the raw response bytes.
	 */
	byte[] transmit(long cardId, byte[] apdu, SmartCardError error) throws RemoteException;

	/**
	 * Returns the ATR of the connected card.
	 */
	byte[] status(long cardId, SmartCardError error) throws RemoteException;

	/**
	 * As in PC/SC SCardGetStatusChange, the entries of currentStates and readers belong together
	 * one by one, and the returned array gives the new state for each reader.
	 */
	int[] getStatusChange(long context, long timeout, int[] currentStates, String[] readers, SmartCardError error) throws RemoteException;

	/**
	 * cancel takes the context, as PC/SC SCardCancel does, so that it can end a getStatusChange
	 * waiting on that context.
	 */
	void cancel(long context, SmartCardError error) throws RemoteException;

	/**
	 * disposition is the PC/SC value for what happens to the card when the handle is released.
	 */
	void disconnect(long cardId, int disposition, SmartCardError error) throws RemoteException;

	/**
	 * beginTransaction and endTransaction belong together on the same card handle, and
	 * endTransaction takes a disposition as disconnect does.
	 */
	void beginTransaction(long cardId, SmartCardError error) throws RemoteException;

	void endTransaction(long cardId, int disposition, SmartCardError error) throws RemoteException;

	/**
	 * Sends a reader control code with its command bytes, the same pair that
	 * Card.transmitControlCommand takes.
	 */
	byte[] control(long cardId, int controlCode, byte[] command, SmartCardError error) throws RemoteException;

	byte[] getAttribute(long cardId, int attributeId, SmartCardError error) throws RemoteException;

	/**
	 * Attributes are identified by PC/SC attribute ids; values go in and out as raw bytes.
	 */
	void setAttribute(long cardId, int attributeId, byte[] value, SmartCardError error) throws RemoteException;
}
