/*
 * Declares one channel of a connected card; channel number 0 is the basic channel. There are two
 * ways to send a command: as a CommandAPDU object, returning a ResponseAPDU, or as raw bytes in a
 * ByteBuffer, with the response written into a buffer the caller supplies and its length returned.
 */
package com.galnevan.android.mtk.api.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel connection to a smart card, used to exchange APDUs with it.
 */
public abstract class CardChannel {

	/**
	 * The constructor is protected; channels come from Card.getBasicChannel or
	 * Card.openLogicalChannel.
	 */
	protected CardChannel() {
	}

	/**
	 * Returns the card this channel is associated with.
	 */
	public abstract Card getCard();

	/**
	 * Returns the channel number of this channel; 0 is the basic channel.
	 */
	public abstract int getChannelNumber();

	/**
	 * Transmits the command APDU to the card and returns the response APDU.
	 */
	public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

	/**
	 * Transmits the command APDU in command to the card, puts the response APDU into response and
	 * returns the number of bytes written.
	 */
	public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

	/**
	 * Closes this logical channel.
	 */
	public abstract void close() throws CardException;
}
