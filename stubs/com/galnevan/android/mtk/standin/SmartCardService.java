// Stand-in for the SDK's SmartCardService: the Android service behind the action
// com.galnevan.android.intent.SmartCardService, which drives the device's PC/SC card reader. One
// reader, in-process binder; the card's ATR, APDU answers and the reader's control answers come from
// the text the run gives to insert(), and the run inserts and removes the card.
package com.galnevan.android.mtk.standin;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.CardATR;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Card data, one entry a line ('#' starts a comment), bytes in hex with or without spaces:
 * <pre>
 * atr 3B 02 14 50
 * apdu 00 A4 04 00 02 3F 00 = 90 00
 * control 42000D48 = 00
 * control 42000D49 01 02 = 03 90 00
 * </pre>
 * An apdu line is looked up with the logical channel bits of CLA cleared; MANAGE CHANNEL is the
 * card's own (channels 1 to 3). A control line gives the code, then the input bytes if any.
 */
public class SmartCardService extends ISmartCard.Stub {

    static final int SCARD_E_CANCELLED = 0x80100002;
    static final int SCARD_E_INVALID_HANDLE = 0x80100003;
    static final int SCARD_E_UNKNOWN_READER = 0x80100009;
    static final int SCARD_E_TIMEOUT = 0x8010000A;
    static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;
    static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
    static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
    static final int SCARD_E_INVALID_VALUE = 0x80100011;
    static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
    static final int SCARD_E_UNSUPPORTED_FEATURE = 0x80100022;
    static final int SCARD_W_RESET_CARD = 0x80100068;
    static final int SCARD_W_REMOVED_CARD = 0x80100069;
    static final int SCARD_STATE_EMPTY = 0x10;
    static final int SCARD_STATE_PRESENT = 0x20;
    static final int SCARD_STATE_EXCLUSIVE = 0x80;
    static final int SCARD_STATE_INUSE = 0x100;
    static final int SCARD_RESET_CARD = 1;
    static final int SCARD_ATTR_ATR_STRING = 0x00090303;

    private final String reader;
    private byte[] atr;
    private final Map<String, byte[]> apduAnswers = new HashMap<String, byte[]>();
    private final Map<String, byte[]> controlAnswers = new HashMap<String, byte[]>();
    private boolean present;
    private long nextId = 1;
    private final Set<Long> contexts = new HashSet<Long>();
    private final Set<Long> cancelled = new HashSet<Long>();
    /** Card handle to the code its next call fails with: 0, or reset, or removed. */
    private final Map<Long, Integer> cards = new HashMap<Long, Integer>();
    private long transaction;
    private final boolean[] channels = { true, false, false, false };
    private final List<String> received = new ArrayList<String>();

    public SmartCardService(String reader) {
        this.reader = reader;
    }

    /**
     * Puts a card with this data in the reader.
     */
    public synchronized void insert(String cardData) {
        remove();
        apduAnswers.clear();
        controlAnswers.clear();
        atr = null;
        for (String line : cardData.split("\n")) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] kv = line.split("=", 2);
            String[] w = kv[0].trim().split("\\s+", 2);
            String rest = w.length > 1 ? hex(bytes(w[1])) : "";
            if (w[0].equals("atr")) {
                atr = bytes(w[1]);
            } else if (w[0].equals("apdu")) {
                apduAnswers.put(rest, bytes(kv[1]));
            } else if (w[0].equals("control")) {
                String[] c = kv[0].trim().split("\\s+", 3);
                String in = c.length > 2 ? hex(bytes(c[2])) : "";
                controlAnswers.put(Integer.parseInt(c[1], 16) + ":" + in, bytes(kv[1]));
            } else {
                throw new IllegalArgumentException("card data: " + line);
            }
        }
        present = true;
        notifyAll();
    }

    /**
     * Takes the card out: every handle to it fails from now on.
     */
    public synchronized void remove() {
        present = false;
        for (Map.Entry<Long, Integer> e : cards.entrySet()) {
            e.setValue(SCARD_W_REMOVED_CARD);
        }
        transaction = 0;
        channels[1] = channels[2] = channels[3] = false;
        notifyAll();
    }

    /**
     * The APDUs the card received, in hex, in order.
     */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    @Override
    public synchronized long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) {
        if (scope < 0 || scope > 2) {
            error.setErrorCode(SCARD_E_INVALID_VALUE);
            return 0;
        }
        long context = nextId++;
        contexts.add(context);
        return context;
    }

    @Override
    public synchronized void releaseContext(long context, SmartCardError error) {
        if (!contexts.remove(context)) {
            error.setErrorCode(SCARD_E_INVALID_HANDLE);
        }
    }

    @Override
    public synchronized String[] listReaders(long context, SmartCardError error) {
        if (!context(context, error)) {
            return null;
        }
        return new String[] { reader };
    }

    /**
     * Answers at once when a reader's state differs from the one the caller knows, otherwise waits
     * for a change until the timeout (ms, negative for none).
     */
    @Override
    public synchronized int[] getStatusChange(long context, long timeout, int[] currentStates,
            String[] readers, SmartCardError error) {
        if (!context(context, error)) {
            return null;
        }
        long deadline = System.currentTimeMillis() + timeout;
        int[] states = new int[readers.length];
        while (true) {
            boolean changed = false;
            for (int i = 0; i < readers.length; i++) {
                if (!reader.equals(readers[i])) {
                    error.setErrorCode(SCARD_E_UNKNOWN_READER);
                    return null;
                }
                // Only the reader's state bits come back: state() never sets SCARD_STATE_CHANGED
                // (0x2), which PC/SC adds to an event state that differs from the state the caller
                // passed in.
                states[i] = state();
                changed |= states[i] != currentStates[i];
            }
            if (changed) {
                return states;
            }
            if (cancelled.remove(context)) {
                error.setErrorCode(SCARD_E_CANCELLED);
                return null;
            }
            long left = timeout < 0 ? 0 : deadline - System.currentTimeMillis();
            if (timeout >= 0 && left <= 0) {
                error.setErrorCode(SCARD_E_TIMEOUT);
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                error.setErrorCode(SCARD_E_CANCELLED);
                return null;
            }
        }
    }

    @Override
    public synchronized void cancel(long context, SmartCardError error) {
        if (context(context, error)) {
            cancelled.add(context);
            notifyAll();
        }
    }

    /**
     * Negotiates the protocol from the ATR: the card's default one when asked for, else the first
     * one both sides have (1 T=0, 2 T=1).
     */
    @Override
    public synchronized long connect(long context, String readerName, int shareMode,
            int[] preferredProtocols, SmartCardError error) {
        if (!context(context, error)) {
            return 0;
        }
        if (!reader.equals(readerName)) {
            error.setErrorCode(SCARD_E_UNKNOWN_READER);
            return 0;
        }
        if (!present) {
            error.setErrorCode(SCARD_E_NO_SMARTCARD);
            return 0;
        }
        // shareMode is never read, so a second connect succeeds even while another handle asked
        // for exclusive use; PC/SC refuses that connect with SCARD_E_SHARING_VIOLATION.
        if (!negotiate(preferredProtocols, error)) {
            return 0;
        }
        long card = nextId++;
        cards.put(card, 0);
        notifyAll();
        return card;
    }

    @Override
    public synchronized long reconnect(long cardId, String readerName, int shareMode,
            int[] preferredProtocols, SmartCardError error) {
        if (!cards.containsKey(cardId)) {
            error.setErrorCode(SCARD_E_INVALID_HANDLE);
            return 0;
        }
        if (!present) {
            error.setErrorCode(SCARD_W_REMOVED_CARD);
            return 0;
        }
        if (!negotiate(preferredProtocols, error)) {
            return 0;
        }
        cards.put(cardId, 0);
        return cardId;
    }

    @Override
    public synchronized byte[] status(long cardId, SmartCardError error) {
        return card(cardId, error) ? atr.clone() : null;
    }

    @Override
    public synchronized byte[] transmit(long cardId, byte[] apdu, SmartCardError error) {
        if (!card(cardId, error)) {
            return null;
        }
        if (transaction != 0 && transaction != cardId) {
            error.setErrorCode(SCARD_E_SHARING_VIOLATION);
            return null;
        }
        received.add(hex(apdu));
        return answer(apdu.clone());
    }

    @Override
    public synchronized void disconnect(long cardId, int disposition, SmartCardError error) {
        if (cards.remove(cardId) == null) {
            error.setErrorCode(SCARD_E_INVALID_HANDLE);
            return;
        }
        if (transaction == cardId) {
            transaction = 0;
        }
        notifyAll();
        if (disposition == SCARD_RESET_CARD && present) {
            for (Map.Entry<Long, Integer> e : cards.entrySet()) {
                e.setValue(SCARD_W_RESET_CARD);
            }
            channels[1] = channels[2] = channels[3] = false;
        }
    }

    @Override
    public synchronized void beginTransaction(long cardId, SmartCardError error) {
        if (!card(cardId, error)) {
            return;
        }
        // Another handle's open transaction makes this call fail at once with
        // SCARD_E_SHARING_VIOLATION; in PC/SC, SCardBeginTransaction instead waits until that
        // transaction ends and then begins.
        if (transaction != 0 && transaction != cardId) {
            error.setErrorCode(SCARD_E_SHARING_VIOLATION);
            return;
        }
        transaction = cardId;
        notifyAll();
    }

    @Override
    public synchronized void endTransaction(long cardId, int disposition, SmartCardError error) {
        if (!card(cardId, error)) {
            return;
        }
        if (transaction != cardId) {
            error.setErrorCode(SCARD_E_NOT_TRANSACTED);
            return;
        }
        // disposition is ignored, so ending a transaction never resets the card here; in PC/SC,
        // SCARD_RESET_CARD (1) given to SCardEndTransaction resets it.
        transaction = 0;
        notifyAll();
    }

    @Override
    public synchronized byte[] control(long cardId, int controlCode, byte[] command, SmartCardError error) {
        if (!card(cardId, error)) {
            return null;
        }
        byte[] answer = controlAnswers.get(controlCode + ":" + hex(command == null ? new byte[0] : command));
        if (answer == null) {
            error.setErrorCode(SCARD_E_UNSUPPORTED_FEATURE);
            return null;
        }
        return answer.clone();
    }

    @Override
    public synchronized byte[] getAttribute(long cardId, int attributeId, SmartCardError error) {
        if (!card(cardId, error)) {
            return null;
        }
        if (attributeId != SCARD_ATTR_ATR_STRING) {
            error.setErrorCode(SCARD_E_UNSUPPORTED_FEATURE);
            return null;
        }
        return atr.clone();
    }

    @Override
    public synchronized void setAttribute(long cardId, int attributeId, byte[] value, SmartCardError error) {
        if (card(cardId, error)) {
            error.setErrorCode(SCARD_E_UNSUPPORTED_FEATURE);
        }
    }

    /**
     * Present, in use while a handle is connected, exclusive during a transaction; or empty.
     */
    private int state() {
        if (!present) {
            return SCARD_STATE_EMPTY;
        }
        return SCARD_STATE_PRESENT | (cards.isEmpty() ? 0 : SCARD_STATE_INUSE)
                | (transaction != 0 ? SCARD_STATE_EXCLUSIVE : 0);
    }

    private boolean context(long context, SmartCardError error) {
        if (!contexts.contains(context)) {
            error.setErrorCode(SCARD_E_INVALID_HANDLE);
            return false;
        }
        return true;
    }

    private boolean card(long cardId, SmartCardError error) {
        Integer code = cards.get(cardId);
        if (code == null) {
            code = SCARD_E_INVALID_HANDLE;
        }
        error.setErrorCode(code);
        return code == 0;
    }

    private boolean negotiate(int[] protocols, SmartCardError error) {
        CardATR cardAtr = new CardATR(atr);
        int common = protocols[0] & cardAtr.getAvailProtocols() & 3;
        int preferred = 1 << cardAtr.getDefProtocol();
        if (common == 0) {
            error.setErrorCode(SCARD_E_PROTO_MISMATCH);
            return false;
        }
        protocols[0] = (common & preferred) != 0 ? preferred : Integer.lowestOneBit(common);
        return true;
    }

    /**
     * The card: MANAGE CHANNEL opens and closes channels 1 to 3, any other command on an open
     * channel is answered from the data (6D00 when it has none).
     */
    private byte[] answer(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int channel = 0;
        if (cla < 0x40) {
            channel = cla & 0x03;
            apdu[0] = (byte) (cla & 0xBC);
        } else if (cla < 0x80) {
            channel = 4 + (cla & 0x0F);
            apdu[0] = (byte) (cla & 0xB0);
        }
        if (channel >= channels.length || !channels[channel]) {
            return sw(0x6881);
        }
        if ((apdu[1] & 0xFF) == 0x70 && cla < 0x80) {
            // P2 is not read when opening a channel: the lowest free channel is opened and its
            // number is returned even when P2 names one. ISO 7816-4 instead opens the channel that
            // a nonzero P2 names.
            if (apdu[2] == 0) {
                for (int i = 1; i < channels.length; i++) {
                    if (!channels[i]) {
                        channels[i] = true;
                        return new byte[] { (byte) i, (byte) 0x90, 0 };
                    }
                }
                return sw(0x6A81);
            }
            int closing = apdu[3] & 0xFF;
            if ((apdu[2] & 0xFF) != 0x80 || closing == 0 || closing >= channels.length || !channels[closing]) {
                return sw(0x6A86);
            }
            channels[closing] = false;
            return sw(0x9000);
        }
        byte[] response = apduAnswers.get(hex(apdu));
        return response == null ? sw(0x6D00) : response.clone();
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    static byte[] bytes(String hex) {
        String h = hex.replaceAll("\\s+", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
