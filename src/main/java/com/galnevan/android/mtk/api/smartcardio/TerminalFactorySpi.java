/*
 * Provider hook: engineTerminals is the single method a subclass implements to supply its
 * CardTerminals.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * Service provider interface of a terminal factory.
 */
public abstract class TerminalFactorySpi {

	protected TerminalFactorySpi() {
	}

	/**
	 * Returns the CardTerminals created by this factory.
	 */
	protected abstract CardTerminals engineTerminals();
}
