/*
 * Declares a connected card. getBasicChannel returns channel 0 and openLogicalChannel opens
 * further channels, and APDUs are exchanged through CardChannel.transmit on either. beginExclusive
 * and endExclusive bracket a span of exclusive access and belong together in pairs. disconnect
 * ends the connection, and its reset flag chooses whether the card is reset.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * A smart card with which a connection has been established, obtained from
 * {@link CardTerminal#connect(String)}.
 */
public abstract class Card {

	/**
	 * The constructor is protected, so only subclasses create instances; callers obtain a Card
	 * from CardTerminal.connect.
	 */
	protected Card() {
	}

	/**
	 * Returns the ATR of this card.
	 */
	public abstract ATR getATR();

	/**
	 * Returns the protocol in use for this card, "T=0" or "T=1".
	 */
	public abstract String getProtocol();

	/**
	 * Returns the channel 0 of this card.
	 */
	public abstract CardChannel getBasicChannel();

	/**
	 * Opens a new logical channel to the card and returns it.
	 */
	public abstract CardChannel openLogicalChannel() throws CardException;

	/**
	 * Requests exclusive access to this card.
	 */
	public abstract void beginExclusive() throws CardException;

	/**
	 * Releases the exclusive access previously established using beginExclusive.
	 */
	public abstract void endExclusive() throws CardException;

	/**
	 * Transmits a control command to the terminal device and returns its answer.
	 */
	public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

	/**
	 * Disconnects the connection with this card, resetting the card when reset is true.
	 */
	public abstract void disconnect(boolean reset) throws CardException;
}
