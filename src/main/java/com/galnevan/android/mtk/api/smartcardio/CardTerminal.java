/*
 * Declares one reader. connect returns a Card over the requested protocol. isCardPresent checks
 * for a card once, while waitForCardPresent and waitForCardAbsent block until the state is reached
 * or the timeout ends, and their boolean tells which of the two happened.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * A card reader.
 */
public abstract class CardTerminal {

	/**
	 * The constructor is protected; terminals are obtained through CardTerminals.list.
	 */
	protected CardTerminal() {
	}

	/**
	 * Returns the unique name of this terminal.
	 */
	public abstract String getName();

	/**
	 * Establishes a connection to the card, with protocol "T=0", "T=1" or "*".
	 */
	public abstract Card connect(String protocol) throws CardException;

	/**
	 * Returns whether a card is present in this terminal.
	 */
	public abstract boolean isCardPresent() throws CardException;

	/**
	 * Waits until a card is present in this terminal or the timeout (ms, 0 for none) expires.
	 */
	public abstract boolean waitForCardPresent(long timeout) throws CardException;

	/**
	 * Waits until no card is present in this terminal or the timeout (ms, 0 for none) expires.
	 */
	public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
