/*
 * Checked exception of the smartcardio classes. The constructors that take an int pass the message
 * through withCode, so getMessage ends with the PC/SC code in hex.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * Exception for errors that occur during communication with the smart card stack or the card
 * itself. The variants with an int carry the PC/SC return code, which is appended to the message.
 */
public class CardException extends Exception {

	private static final long serialVersionUID = 7787607144922050628L;

	public CardException(String message) {
		super(message);
	}

	public CardException(String message, int code) {
		super(withCode(message, code));
	}

	public CardException(String message, Throwable cause, int code) {
		super(withCode(message, code), cause);
	}

	public CardException(Throwable cause, int code) {
		// String.valueOf gives the cause's toString, or the text "null" when the cause is null, so
		// the formatted message is never a null String.
		super(withCode(String.valueOf(cause), code), cause);
	}

	/**
	 * For example, "listReaders failed" and 0x8010002E give "listReaders failed (0x8010002E)".
	 */
	private static String withCode(String message, int code) {
		return String.format("%s (0x%08X)", message, code);
	}
}
