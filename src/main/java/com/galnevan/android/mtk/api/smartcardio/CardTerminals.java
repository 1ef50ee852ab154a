/*
 * Declares the readers that one TerminalFactorySpi exposes. list selects them by a State, and
 * waitForChange blocks across all of them until a card is inserted or removed, or until the
 * timeout passes.
 */
package com.galnevan.android.mtk.api.smartcardio;

import java.util.List;

/**
 * The set of terminals supported by a TerminalFactorySpi.
 */
public abstract class CardTerminals {

	/**
	 * Which terminals list returns.
	 */
	public enum State {
		ALL,
		CARD_PRESENT,
		CARD_ABSENT,
		CARD_INSERTION,
		CARD_REMOVAL
	}

	protected CardTerminals() {
	}

	/**
	 * Returns an unmodifiable list of the terminals in the given state.
	 */
	public abstract List<CardTerminal> list(State state) throws CardException;

	/**
	 * Waits for a card insertion or removal in any of the terminals, or until the timeout (ms, 0
	 * for none) expires.
	 */
	public abstract boolean waitForChange(long timeout) throws CardException;
}
