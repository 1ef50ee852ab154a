/*
 * Lets callers catch a missing card separately from other CardException failures; its message ends
 * with the code in the same way.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * Exception thrown when an application tries to connect to a card that is not present.
 */
public class CardNotPresentException extends CardException {

	private static final long serialVersionUID = 1346879911706545215L;

	public CardNotPresentException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
