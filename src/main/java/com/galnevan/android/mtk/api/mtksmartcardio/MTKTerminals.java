package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.Context;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactorySpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CardTerminals over PCSC. initialize or the public constructor must run before the factory or
 * any card operation is used, and all cards share the static PCSC.
 */
public final class MTKTerminals extends CardTerminals {

    // Single static instance of PCSC.
    private static PCSC factoryDefaultPcsc = null;

    // List of available terminals
    List<CardTerminal> terminals = new ArrayList<CardTerminal>();

    // The PCSC object for this instance of MTKTerminals
    private PCSC pcsc;

    /**
     * Constructor used by the terminal factory with the factory default PCSC instance.
     *
     * @param pcsc
     *            the Service handler
     */
    private MTKTerminals(PCSC pcsc) {
        this.pcsc = pcsc;
    }

    /**
     * Get the factoryDefaultPcsc instance. Throws a CardException if the factoryDefaultPcsc instance is null.
     *
     * @return PCSC the factoryDefaultPcsc instance
     */
    static PCSC getFactoryDefaultPcsc() throws CardException {
        // Every card, channel and terminal operation passes through here, so all of them throw
        // CardException until initialize has run.
        if (factoryDefaultPcsc == null) {
            throw new CardException("MTKTerminals not properly initialized / service handler object is null");
        }
        return factoryDefaultPcsc;
    }

    /**
     * Constructor; creates a PCSC instance of its own with system scope.
     *
     * @param context
     * @param appCallback
     */
    public MTKTerminals(Context context, PBInitializedCallback appCallback) {
        // The new PCSC also becomes the static default, so the terminals and cards returned use
        // the same link the readers are listed with.
        pcsc = factoryDefaultPcsc = new PCSC(context, PCSC.SCOPE_SYSTEM, appCallback);
    }


    /**
     * Creates the factory default PCSC instance with system scope.
     *
     * @param context
     * @param appCallback
     */
    public static void initialize(Context context, PBInitializedCallback appCallback) {
        // Replaces any earlier static instance.
        factoryDefaultPcsc = new PCSC(context, PCSC.SCOPE_SYSTEM, appCallback);
    }

    /**
     * Closes the service handler for the factory default instance of this MTKTerminals class.
     */
    public static void close() {
        if (factoryDefaultPcsc != null) {
            factoryDefaultPcsc.close();
        }
    }

    /**
     * Return a terminal factory.
     *
     * @return the Factory
     */
    public static TerminalFactorySpi getFactory() {
        return factory;
    }

    static final TerminalFactorySpi factory = new TerminalFactorySpi() {
        @Override
        protected CardTerminals engineTerminals() {
            // The static default is read when terminals are requested. If initialize has not run,
            // null is kept as it is.
            return new MTKTerminals(factoryDefaultPcsc);
        }
    };


    /**
     * List available terminals
     */
    @Override
    public List<CardTerminal> list(CardTerminals.State state) throws CardException {

        PCSC.validatePCSC(pcsc);

        // Each call builds new MTKTerminal objects, so a card held by a terminal from an earlier
        // call is not reused.
        terminals.clear();

        // get a list of readers
        String[] readerNames;
        try {
            readerNames = pcsc.listReaders();
        } catch (PCSCException e) {
            // This code gives an empty list instead of an exception.
            if (e.code == -2146435026) {
                return Collections.emptyList();
            }
            throw new CardException("listReaders failed", e, e.code);
        }

        // generate a list of CardTerminal instances (MTKTerminal)
        for (String readerName : readerNames) {
            CardTerminal terminal = new MTKTerminal(readerName);
            terminals.add(terminal);
        }

        // treat insertion and removal states as present and absent

        if (state == CardTerminals.State.CARD_INSERTION) {
            state = CardTerminals.State.CARD_PRESENT;
        } else if (state == CardTerminals.State.CARD_REMOVAL) {
            state = CardTerminals.State.CARD_ABSENT;
        }

        List<CardTerminal> list;

        if (state == CardTerminals.State.CARD_ABSENT || state == CardTerminals.State.CARD_PRESENT) {
            List<CardTerminal> filterdList = new ArrayList<CardTerminal>();
            for (CardTerminal t : terminals) {
                // isCardPresent may run twice for one terminal, once for each branch.
                if (((t.isCardPresent()) && (state == CardTerminals.State.CARD_PRESENT))) {
                    filterdList.add(t);
                } else if (((!t.isCardPresent()) && (state == CardTerminals.State.CARD_ABSENT))) {
                    filterdList.add(t);
                }
            }
            if(filterdList.size() == 0) {
                list = Collections.<CardTerminal> emptyList();
            } else {
                list = Collections.unmodifiableList(filterdList);
            }
        } else {
            // A read-only view of terminals, which the next list call clears and refills.
            list = Collections.unmodifiableList(terminals);
        }
        return list;
    }

    /**
     * Check for changes
     */
    @Override
    public boolean waitForChange(long timeout) throws CardException {
        // make sure PCSC is initialized
        PCSC.validatePCSC(pcsc);

        // Only the first terminal from the last list call is watched, so list must have run first.
        if (terminals.size() == 0) {
            throw new CardException("No Terminals Available");
        }
        // Waits for the opposite of that terminal's current state.
        return terminals.get(0).isCardPresent() ? terminals.get(0).waitForCardAbsent(timeout) : terminals.get(0).waitForCardPresent(timeout);
    }
}
