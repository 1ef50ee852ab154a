package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.PBSecurity;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import java.util.ArrayList;

/**
 * The class PCSC represents a Personal Computer/Smart Card (PCSC)
 * context, and methods on it correspond to PCSC functions.
 * <p>
 * This class is a low-level API.
 * It should be called by applications and the MTK Terminals class to
 * create representations of the underlying PCSC-API.
 * This class acts as a bridge to the actual implementation
 * <p>
 * The PCSC methods in this class throw PCSCExceptions that
 * correspond to the PCSC return codes. All methods that do
 * not throw an exception are successful.
 *
 */
public final class PCSC {
	
	/**
	 * Constant for intent scope SYSTEM.
	 */
	public static int SCOPE_SYSTEM = 2;
	
	/**
	 * Context for this class in order to bind to the service
	 */
	private Context context = null;

	/**
	 * The scope defines what context this class will use
	 */
	private int scope = 0;
	
	/**
	 * Internal smart card service id
	 */
	protected long pcscContext = 0;
	
	/**
	 * The smart card service interface
	 */
	private ISmartCard sc = null;
	
	/**
	 * The current state of the service connection
	 */
	protected State state = State.OFFLINE;
	
	/**
	 * Collection of initialization finished callbacks.
	 */
	private ArrayList<PBInitializedCallback> callbacks = new ArrayList<PBInitializedCallback>();
	
	/**
	 * A lock to synch with the service thread.
	 */
	private transient Object serviceConnectionLock = new Object();

	/**
	 * The remote callback object
	 */
	IPBClientAlive clientAliveCallback = new IPBClientAlive.Stub() {
		};
	

	/**
	 * The service connection
	 */
	private ServiceConnection connection = new ServiceConnection() {
		
		/**
		 * Called when the smart card service is bound; verifies the service
		 * and establishes the PCSC context.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A service that fails the genuineness check is never used. It is handled as a
			// disconnect, so it is unbound and every listener gets uninitialized().
			if (!PBSecurity.isServiceGenuine(context, className)) {
				onServiceDisconnected(className);
			} else {
				// The interface must be set before establishContext(), which calls through it.
				PCSC.this.sc = ISmartCard.Stub.asInterface(service);

				PBLog.logD("MTKA API", "PCSC:onServiceConnected()");

				try {
					// This context id goes with every context-level call (listReaders, connect,
					// getStatusChange, cancel, releaseContext). Card-level calls take a card id
					// instead.
					PCSC.this.pcscContext = establishContext();
				} catch (PCSCException e) {
					// Marking DEAD and waking waiters makes waitConnected() throw instead of
					// blocking forever on a service that bound but refused a context. Listeners are
					// told and dropped, as when binding fails in the constructor.
					state = State.DEAD;
					synchronized (serviceConnectionLock) {
						serviceConnectionLock.notifyAll();
					}
					e.printStackTrace();
					for (PBInitializedCallback cb : callbacks) {
						cb.initializationFailed();
					}
					callbacks.clear();
					return;
				}

				// The state must be ONLINE before notifyAll(). A woken waitConnected() re-reads it
				// and throws if it sees anything else.
				state = State.ONLINE;

				// Notify any waiting threads that the service is bound.
				synchronized (serviceConnectionLock) {
					serviceConnectionLock.notifyAll();
				}

				// Notify any waiting callbacks that the service is bound.
				for (PBInitializedCallback cb : callbacks) {
					// ServiceConnection callbacks run on the main thread, so listeners are called
					// there as well.
					cb.initialized();
				}
			}
		}

		/**
		 * Called when the connection to the smart card service is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared before unbinding so the object reads as not connected from here on. OFFLINE
			// rather than DEAD, unlike close().
			state = State.OFFLINE;
			sc = null;
			// Wakes any thread in waitConnected(), which then throws.
			synchronized (serviceConnectionLock) {
				serviceConnectionLock.notifyAll();
			}

			context.unbindService(connection);

			PBLog.logD("MTKA API", "PCSC:onServiceDisconnected()");

			// Notify any waiting callbacks that the service is disconnected.
			for (PBInitializedCallback cb : callbacks) {
				cb.uninitialized();
			}
			// Listeners are dropped, so a listener has to register again to hear about a later
			// connection.
			callbacks.clear();

			// The old context id is meaningless once the service is gone.
			pcscContext = 0;
		}
	};

	/**
	 * Possible states of the service connection.
	 */
	protected enum State { OFFLINE, CONNECTING, ONLINE, DEAD }
	
	
	/**
	 * Construct a PCSC object in the given <code>scope</code> and bind to
	 * the smart card service.
	 *
	 * @param context
	 *            the context used to bind the service
	 * @param scope
	 *            the scope for the new connection
	 * @param listener
	 *            optional callback notified about the initialization
	 */
	public PCSC(Context context, int scope, PBInitializedCallback listener) {
		// Stored before binding, because onServiceConnected() and establishContext() read both.
		this.context = context;
		this.scope = scope;
		
		// Registered before bindService() so the listener cannot miss initialized() or
		// initializationFailed().
		if (listener != null)
			registerCallback(listener);
		
		// open a service connection
		state = State.CONNECTING;
		try {
			Intent scIntent = new Intent("com.galnevan.android.intent.SmartCardService");
			// If no installed service handles the action, resolveService returns null. The
			// dereference below then throws, and the catch turns that into DEAD.
			ResolveInfo info = context.getPackageManager().resolveService(scIntent, 0);
			ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			// Makes the intent explicit, which newer Android versions require for bindService().
			scIntent.setComponent(cn);
			// BIND_AUTO_CREATE starts the service if it is not already running. A false result
			// means no connection will ever be reported.
			boolean res = context.bindService(scIntent, connection, Context.BIND_AUTO_CREATE);
			if (!res) {
				PBLog.logE("MTKA API", "PCSC:Failed to bind service!");
				state = State.DEAD;
			}
		} catch (Exception e) {
			PBLog.logE("MTKA API", "PCSC:Failed to bind service!", e);
			state = State.DEAD;
		}
		
		// Binding failed synchronously, so report it now. The listener is then removed and will
		// not also get uninitialized() later.
		if (state == State.DEAD) {
			// Notify any waiting callbacks that the initialization failed.
			for (PBInitializedCallback cb : callbacks) {
				cb.initializationFailed();
			}
			unregisterCallback(listener);
		}
	}

	/**
	 * Checks if the context is correct
	 * 
	 * @param pcsc PCSC object
	 * @throws CardException
	 */
	static void validatePCSC(PCSC pcsc)
			throws CardException {

		// CONNECTING blocks the caller until the service answers, and ONLINE passes straight
		// through. OFFLINE and DEAD fail, so a disconnected object is never used.
		if (pcsc == null)
			throw new CardException("MTKTerminals not properly initialized / service handler object is null",
					PCSCException.SCARD_E_NO_SERVICE);
		else if (pcsc.state == State.CONNECTING)
			try {
				pcsc.waitConnected();
			} catch (PCSCException e) {
				throw new CardException("Failed while waiting for service", e,
						e.code);
			}
		else if (pcsc.state != State.ONLINE) {
			throw new CardException(
					"The client is no longer connected to the smart card service",
					PCSCException.SCARD_E_NO_SERVICE);
		}
	}
	
	/**
	 * Construct a PCSC object in the given <code>scope</code> without a
	 * callback.
	 *
	 * @param context
	 *            the context used to bind the service
	 * @param scope
	 *            the scope for the new connection
	 */
	public PCSC(Context context, int scope) {
		this(context, scope, null);
	}

	/**
	 * Closes the service connection and releases the context on the MTK Server
	 */
	public void close() {
		try {
			// Released first, while the service binding is still held. A failure means the service
			// is already gone, which changes nothing here. With no service interface (not yet
			// connected, or disconnected) there is no context to release.
			if (sc != null) releaseContext();
		} catch (PCSCException e) {
			/* Ok not a smart card service anymore */
		}

		try {
			// Unbinding may already have happened in onServiceDisconnected(), so a failure is only
			// logged.
			this.context.unbindService(connection);
		} catch (Exception e) {
			/* already unbound? */
			PBLog.logD("MTKA API", "unbindService failed", e);
		}
		// DEAD is final: waitConnected() and validatePCSC() reject this object from now on.
		state = State.DEAD;
		synchronized (serviceConnectionLock) {
			serviceConnectionLock.notifyAll();
		}

		// Notify any waiting callbacks that the close() call was successful.
		for (PBInitializedCallback cb : callbacks) {
			// Listeners hear uninitialized() exactly as on a lost connection, then are dropped.
			cb.uninitialized();
		}
		callbacks.clear();
	}
	
	/**
	 * Waits for a connection to the service.
	 */
	public void waitConnected() throws PCSCException {
		// Check if called on main thread!
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// onServiceConnected() is delivered on the main thread. Blocking that thread here
			// would keep the wake-up from ever arriving.
			PBLog.logI("MTKA API", "waitConnected() was called on the main/UI thread!");
			throw new IllegalThreadStateException(
					"waitConnected() cannot be called on the main thread!");
		}

		// Only wait if needed.
		if (state != State.ONLINE) {
			// Wait for connection to be established and bound.
			if (state == State.DEAD) {
				// A DEAD object never reconnects, so there is nothing to wait for.
				throw new PCSCException(PCSCException.SCARD_E_NO_SERVICE);
			}
			
			synchronized (serviceConnectionLock) {
				// The state is rechecked under the lock, so a connection made before wait() is not
				// missed. An interrupt is only logged and falls through to the state check below.
				while (state == State.CONNECTING) {
					try {
						serviceConnectionLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			
			// Woken both on success and on failure, so the state decides which one happened.
			if (state != State.ONLINE)
				throw new PCSCException(PCSCException.SCARD_E_NO_SERVICE);	// If the service fails we're pretty bad and need to discard ourselves
		}
	}
	
	/**
	 * Is this service connection established and ready to use?
	 * Do not call any method on PCSC until you made sure that
	 * you are connected or called waitConnected() before.
	 */
	public boolean isConnected() {
		return (state == State.ONLINE);
	}
	
	
	
	/**
	 * Subscribe to ready-events of this service connection.
	 * @param listener The listener
	 */
	void registerCallback(PBInitializedCallback listener) {
		// No duplicate check: a listener added twice is notified twice.
		this.callbacks.add(listener);
	}

	/**
	 * Unsubscribe to ready-events of this service connection.
	 * @param listener The listener
	 */
	void unregisterCallback(PBInitializedCallback listener) {
		if (listener != null) {
			this.callbacks.remove(listener);
		}
	}
	
	/**
	 * Provides the list of readers available in this context.
	 *
	 * @return a list of readers available in this
	 * @throws PCSCException
	 */
	String[] listReaders() throws PCSCException {
		// Every service call follows this pattern. The service reports PCSC errors through the
		// SmartCardError out-parameter, and binder failures are turned into a PCSCException. Only
		// when both are clear is the result returned.
		SmartCardError error = new SmartCardError();
	    String[] readers = null;
	    try {
			readers = sc.listReaders(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
	
	    PCSCException.throwIf(error);
	    return readers;
	}

	/**
	 * Performs a SCardConnect() to connect to the specified card reader.
	 *
	 * @param readerName
	 *            of the reader to connect to
	 * @param shareMode
	 *            the sharing mode, allowed values SCARD_SHARE_SHARED,
	 *            SCARD_SHARE_EXCLUSIVE, SCARD_SHARE_DIRECT
	 * @param preferredProtocols
	 *            one or more protocols accepted
	 * @return SCardHandle, the primary handle of this newly connected card
	 * @throws PCSCException
	 */
	long connect(String readerName, int shareMode, int[] preferredProtocols) throws PCSCException
	{
		SmartCardError error = new SmartCardError();
		long handle = 0;
		try {
			// The returned handle is the card id that later card-level calls take.
			handle = sc.connect(pcscContext, readerName, shareMode,
					preferredProtocols, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return handle;
	}

	/**
	 * Performs a SCardReconnect() to reconnect to the specified card reader.
	 */
	long reconnect(long cardId, String readerName, int shareMode, int[] preferredProtocol) throws PCSCException
	{
		SmartCardError error = new SmartCardError();
		long newCardId = 0;
		try {
			// The service returns the card id to use from now on.
			newCardId = sc.reconnect(cardId, readerName, shareMode,
					preferredProtocol, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return newCardId;
	}

	/**
	 * Performs a SCardTransmit() to exchange an APDU with the card.
	 *
	 * @param cardId
	 *            the SCard identifier
	 * @param apdu
	 *            the APDU to send
	 * @return the response APDU of the card
	 * @throws PCSCException
	 */
	byte[] transmit(long cardId, byte[] apdu) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] response = null;
		try {
			response = sc.transmit(cardId, apdu, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return response;
	}

	/**
	 * Performs a SCardStatus() to identify the current status of the specified reader,
	 * including the ATR.
	 *
	 * @param cardId The SCard identifier
	 * @return the ATR
	 * @throws PCSCException
	 */
	byte[] status(long cardId) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] atr = null;
		try {
			atr = sc.status(cardId, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return atr;
	}

	/**
	 * Performs a SCardGetStatusChange call with the specified parameters.
	 *
	 * @param timeout
	 *            how long to wait for an event
	 * @param currentState
	 *            the current states of the readers
	 * @param readerNames
	 *            the readers to query for events
	 * @return the status of the current readers
	 * @throws PCSCException
	 * 				if the call fails
	 */
	int[] getStatusChange(long timeout, int[] currentState, String[] readerNames)
		throws PCSCException {

		SmartCardError error = new SmartCardError();
		int[] newState = null;

		try {
			// currentState and readerNames are parallel arrays, one state per reader. The result
			// comes back in the same order.
			newState = sc.getStatusChange(pcscContext, timeout, currentState, readerNames, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return newState;
	}

	/**
	 * Performs a SCardCancel() to cancel pending calls in this context.
	 */
	void cancel() throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			// Acts on the whole context, not on a single card.
			sc.cancel(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
	}

	/**
	 * Performs a SCardDisconnect() to disconnect from the specified card reader.
	 * 
	 * @param cardId ID of the card to release
	 * @param disposition
	 *            one of SCARD_LEAVE_CARD, SCARD_RESET_CARD
	 *            SCARD_UNPOWER_CARD, SCARD_EJECT_CARD
	 * @throws PCSCException
	 */
	void disconnect(long cardId, int disposition) throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			// disposition says what happens to the card on disconnect, for example leave it or
			// reset it.
			sc.disconnect(cardId, disposition, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
	}

	/**
	 * Ensures mutual exclusion for the calling application.
	 *
	 * @throws PCSCException
	 */
	void beginTransaction(long cardId) throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			// Must be paired with endTransaction() on the same card id.
			sc.beginTransaction(cardId, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
	}

	/**
	 * ends a transaction
	 *
	 * @param cardId ID of the card
	 * @param disposition one of SCARD_*
	 * @throws PCSCException
	 */
	void endTransaction(long cardId, int disposition) throws PCSCException
	{
		SmartCardError error = new SmartCardError();
		try {
			sc.endTransaction(cardId, disposition, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
	}
	
	/**
	 * Performs a SCardControl() to send a control code to the reader.
	 * 
	 * @param controlCode The reader control code
	 * @param sendBuffer The data to send
	 * @return the card response
	 * @throws PCSCException
	 */
	byte[] control(long cardId, int controlCode, byte[] sendBuffer) throws PCSCException
	{
		byte[] response = null;
		SmartCardError error = new SmartCardError();
		try {
			response = sc.control(cardId, controlCode, sendBuffer, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return response;
	}
	
	/**
	 * Performs a SCardGetAttrib() to receive an attribute value.
	 * 
	 * @param cardId ID of the card
	 * @param attributeId attribute to get
	 * @return attribute value
	 * @throws PCSCException
	 */
	byte[] getAttribute(long cardId, int attributeId) throws PCSCException 
	{
		byte[] response = null;
		SmartCardError error = new SmartCardError();
		try {
			response = sc.getAttribute(cardId, attributeId, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
		return response;
	}
	
	/**
	 * Performs a SCardSetAttrib() to set an attribute value.
	 *
	 * @param cardId ID of the card
	 * @param attributeId attribute to set
	 * @param value attribute value to set
	 * @throws PCSCException
	 */
	void setAttribute(long cardId, int attributeId, byte[] value) throws PCSCException
	{
		SmartCardError error = new SmartCardError();
		try {
			sc.setAttribute(cardId, attributeId, value, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}

		PCSCException.throwIf(error);
	}
	
	/**
	 * Performs a <code>SCardEstablishContext()</code> on the underlying service
	 * with the scope as set on construction of this object.
	 * 
	 * @return a smart card context ID
	 * @throws PCSCException
	 * 			if the call fails
	 */
	protected long establishContext() throws PCSCException {
		SmartCardError error = new SmartCardError();
		long contextId = 0;
		try {
			// The scope fixed at construction is used here, together with the client-alive
			// callback binder.
			contextId = sc.establishContext(scope, clientAliveCallback, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		// For example, a context id of 0x1234 logs as "CONTEXT ID 0x00001234". Larger values print
		// more digits.
		PBLog.logD("MTKA API", String.format("CONTEXT ID 0x%08x", contextId));

		return contextId;
	}

	/**
	 * Performs a <code>SCardReleaseContext()</code> on the service side.
	 * @throws PCSCException
	 */
	protected void releaseContext() throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			// Uses the context id from onServiceConnected(). It is 0 if none was established.
			sc.releaseContext(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}
}
