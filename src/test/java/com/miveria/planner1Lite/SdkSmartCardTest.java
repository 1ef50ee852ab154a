package com.miveria.planner1Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardNotPresentException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;
import com.galnevan.android.mtk.api.smartcardio.ResponseAPDU;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.SmartCardError;
import com.galnevan.android.mtk.standin.SmartCardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's smart card job, through MTKTerminals and the SmartCardService stand-in. */
@RunWith(PlannerTestRunner.class)
public class SdkSmartCardTest {

    private final SmartCardService reader = new SmartCardService("Lector 0");
    /**
     * Callback events in arrival order: "initialized", "failed" or "uninitialized".
     */
    private final List<String> calls = new ArrayList<String>();

    @After
    public void close() {
        // Tests whose service was refused or failed never initialized and skip close here;
        // serviceSignedByAnotherCertificateIsRefused closes on its own.
        if (calls.contains("initialized")) {
            MTKTerminals.close();
        }
    }

    private MTKTerminals bind(boolean genuine) {
        MTKTerminals terminals = binding(reader, genuine);
        // Delivers the queued connection, so MTKTerminals is initialized before the test uses it.
        SdkHost.idle();
        return terminals;
    }

    /** Binds to service; the connection arrives when the main thread next idles. */
    private MTKTerminals binding(SmartCardService service, boolean genuine) {
        // The app's own signature is set before installing, because whether the service is
        // accepted depends on its signer matching the app's.
        SdkHost.signApp();
        SdkHost.install(SdkHost.SERVICES_PACKAGE, "com.galnevan.android.services.SmartCardService",
                SdkHost.SMART_CARD_ACTION, service, genuine ? SdkHost.APP_CERTIFICATE : SdkHost.OTHER_CERTIFICATE);
        // The callback records each event in calls for the assertions and for the After method.
        return new MTKTerminals(RuntimeEnvironment.getApplication(), new PBInitializedCallback() {
            public void initialized() { calls.add("initialized"); }
            public void initializationFailed() { calls.add("failed"); }
            public void uninitialized() { calls.add("uninitialized"); }
        });
    }

    @Test
    public void cardSession() throws Exception {
        MTKTerminals terminals = bind(true);
        CardTerminal terminal = terminals.list(CardTerminals.State.ALL).get(0);
        assertEquals("Lector 0", terminal.getName());
        // The card arrives 200 ms later, so waitForCardPresent must notice a change while it is
        // waiting, well inside its 5000 ms limit.
        SdkExample.later(200, new Runnable() { public void run() { reader.insert(SdkExample.CARD); } });
        assertTrue(terminal.waitForCardPresent(5000));
        assertEquals(1, terminals.list(CardTerminals.State.CARD_PRESENT).size());

        // Only the public constructor was used, yet the card connects through the same link.
        Card card = terminal.connect("T=1");
        // Asking this card for T=1 yields T=1.
        assertEquals("T=1", card.getProtocol());
        assertEquals("PLANNER1", new String(card.getATR().getHistoricalBytes(), StandardCharsets.US_ASCII));
        ResponseAPDU r = card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 8));
        assertEquals(0x9000, r.getSW());
        assertEquals("GUARD101", new String(r.getData(), StandardCharsets.US_ASCII));

        CardChannel channel = card.openLogicalChannel();
        // The first logical channel opened gets number 1.
        assertEquals(1, channel.getChannelNumber());
        // Ne 256 goes out as the short Le byte 00, and the channel number goes in the class byte,
        // as the recorded 01CA005A00 shows.
        assertArrayEquals(new byte[] { 1, 1 }, channel.transmit(new CommandAPDU(0x00, 0xCA, 0x00, 0x5A, 256)).getData());
        channel.close();
        // The log holds the READ BINARY, then the MANAGE CHANNEL open that openLogicalChannel
        // sends, then the GET DATA on channel 1, then the close that channel.close sends without
        // Le.
        assertEquals(Arrays.asList("00B0000008", "0070000001", "01CA005A00", "01708001"), reader.received());

        // Exclusive access and the control command add nothing to the received log, which is why
        // the SELECT below is entry 4.
        card.beginExclusive();
        card.endExclusive();
        assertEquals("FW 1.0", new String(card.transmitControlCommand(0x42000001, new byte[0]), StandardCharsets.US_ASCII));
        card.disconnect(false);
        // Connecting with "*" leaves the protocol choice open; here it comes out as T=0.
        card = terminal.connect("*");
        assertEquals("T=0", card.getProtocol());
        // T=0 sends a case 4 command without its Le.
        byte[] select = { (byte) 0xF0, 0x50, 0x4C, 0x41, 0x4E, 0x31 };
        // Lc 6 carries the data; Ne 256 would add a 00 Le, which T=0 drops.
        assertEquals(0x9000, card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, select, 256)).getSW());
        assertEquals("00A4040006F0504C414E31", reader.received().get(4));
        // Closing reports uninitialized after initialized. The After method still calls close
        // again, since calls contains "initialized".
        MTKTerminals.close();
        assertEquals(Arrays.asList("initialized", "uninitialized"), calls);
    }

    @Test
    public void cardAbsentAndRefusals() throws Exception {
        MTKTerminals terminals = bind(true);
        CardTerminal terminal = terminals.list(CardTerminals.State.ALL).get(0);
        // No card has been inserted, so the CARD_PRESENT list is empty while ALL still holds the
        // reader.
        assertTrue(terminals.list(CardTerminals.State.CARD_PRESENT).isEmpty());
        assertFalse(terminal.isCardPresent());
        // A short wait with no card returns false rather than throwing.
        assertFalse(terminal.waitForCardPresent(100));
        try {
            terminal.connect("*");
            fail();
        } catch (CardNotPresentException e) {
            // Only the status code at the end of the message is checked.
            assertTrue(e.getMessage().endsWith("(0x8010000C)"));
        }

        // The ATR's T0, TD1, TD2 and TCK are replaced by a T0 of 08: eight historical bytes and no
        // interface bytes, so the card offers T=0 alone.
        reader.insert(SdkExample.CARD.replace("3B 88 80 01 50 4C 41 4E 4E 45 52 31 72", "3B 08 50 4C 41 4E 4E 45 52 31"));
        try {
            terminal.connect("T=1");
            fail("a T=0 only card");
        } catch (CardException e) {
            assertTrue(e.getMessage().endsWith("(0x8010000F)"));
        }
        // T=0 is what this card offers, so this connect succeeds and gives a card for the channel
        // checks.
        Card card = terminal.connect("T=0");
        try {
            // MANAGE CHANNEL on the basic channel is rejected with IllegalArgumentException, not
            // CardException.
            card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x70, 0x00, 0x00, 1));
            fail("MANAGE CHANNEL goes through openLogicalChannel");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Closing the basic channel throws CardException.
            card.getBasicChannel().close();
            fail();
        } catch (CardException expected) {
        }
        // Pulling the card leaves the connected Card object in place, but its next transmit fails.
        reader.remove();
        try {
            card.getBasicChannel().transmit(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 8));
            fail();
        } catch (CardException e) {
            assertTrue(e.getMessage().endsWith("(0x80100069)"));
        }
    }

    @Test
    public void waitsKeepTheirTimeoutAcrossStateChanges() throws Exception {
        MTKTerminals terminals = bind(true);
        CardTerminal terminal = terminals.list(CardTerminals.State.ALL).get(0);
        // The card is present from the start, so waitForCardAbsent begins waiting at once.
        reader.insert(SdkExample.CARD);
        // Another app connects, leaves and connects again before the card is pulled at 2 s: three
        // state changes within the 3 s the caller waits.
        final long context = reader.establishContext(2, null, new SmartCardError());
        // A one-element array lets the connect runnable pass its card handle to the disconnect
        // runnable, since an anonymous class cannot assign a local.
        final long[] card = new long[1];
        Runnable connect = new Runnable() { public void run() {
            card[0] = reader.connect(context, "Lector 0", 2, new int[] { 3 }, new SmartCardError()); } };
        SdkExample.later(500, connect);
        SdkExample.later(1000, new Runnable() { public void run() {
            reader.disconnect(card[0], 0, new SmartCardError()); } });
        // The same runnable connects again and overwrites card[0]; nothing disconnects it before
        // the removal.
        SdkExample.later(1500, connect);
        SdkExample.later(2000, new Runnable() { public void run() { reader.remove(); } });
        // Passes only if the wait survives the changes at 500, 1000 and 1500 ms and sees the
        // removal at 2000 ms, inside its 3000 ms limit.
        assertTrue(terminal.waitForCardAbsent(3000));
    }

    @Test
    public void serviceSignedByAnotherCertificateIsRefused() throws Exception {
        // Binding without idle leaves the connection queued, so the waiter below finds the service
        // still connecting.
        final MTKTerminals terminals = binding(reader, false);
        // A thread that lists the readers while the service is still connecting waits for it.
        final List<Exception> waited = new ArrayList<Exception>();
        // The list call runs on another thread because the main thread must stay free to run idle.
        Thread waiter = new Thread(new Runnable() { public void run() {
            try {
                terminals.list(CardTerminals.State.ALL);
            } catch (Exception e) {
                waited.add(e);
            }
        } });
        // A daemon, so a waiter that never wakes cannot keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        // Polls until the waiter is parked waiting for the connection, so idle delivers it only
        // after list is waiting. The isAlive check ends the loop if list returned or threw first.
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Delivers the connection. The service's signer differs from the app's, so the SDK refuses
        // it and the waiting list call throws.
        SdkHost.idle();
        // The join is bounded, so a waiter that never wakes fails the size assertion instead of
        // hanging the test.
        waiter.join(5000);
        assertEquals(1, waited.size());
        assertTrue(waited.get(0).getMessage().endsWith("(0x8010001D)"));
        // A refusal reports uninitialized only, never initialized or failed.
        assertEquals(Arrays.asList("uninitialized"), calls);
        try {
            // The refusal persists: a later list fails with the same code.
            terminals.list(CardTerminals.State.ALL);
            fail();
        } catch (CardException e) {
            assertTrue(e.getMessage().endsWith("(0x8010001D)"));
        }
        // No command reached the refused service.
        assertTrue(reader.received().isEmpty());
        // Closed here because calls lacks "initialized" and the After method will skip it.
        MTKTerminals.close();
    }

    @Test
    public void serviceRefusingAContextFailsInitialization() {
        binding(new SmartCardService("Lector 0") {
            @Override
            public synchronized long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) {
                error.setErrorCode(0x8010001D);
                return 0;
            }
        }, true);
        SdkHost.idle();
        // A refused context reports failed alone, with no initialized or uninitialized.
        assertEquals(Arrays.asList("failed"), calls);
    }

    @Test
    public void atrParsing() {
        byte[] atr = { 0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x50, 0x4C, 0x41, 0x4E, 0x4E, 0x45, 0x52, 0x31, 0x72 };
        // CardATR is the SDK's parser and ATR the smartcardio type; both are fully qualified
        // because neither is imported.
        com.galnevan.android.mtk.smartcard.CardATR parsed = new com.galnevan.android.mtk.smartcard.CardATR(atr);
        assertEquals(3, parsed.getAvailProtocols());
        assertEquals(0, parsed.getDefProtocol());
        assertTrue(parsed.isDirectConvention());
        // The smartcardio ATR hands back the bytes it was built from.
        assertArrayEquals(atr, new com.galnevan.android.mtk.api.smartcardio.ATR(atr).getBytes());
        byte[][] malformed = {
            { 0x3B },                                         // too short
            { 0x3C, 0x00 },                                   // TS neither 3B nor 3F
            { 0x3B, 0x02, 0x14 },                             // one historical byte missing
            { 0x3B, 0x02, 0x14, 0x50, 0x00 },                 // a byte too many
            { 0x3B, (byte) 0x80, 0x01 },                      // T=1 announced, no TCK
            Arrays.copyOf(atr, atr.length - 1),               // TCK cut off
            { 0x3B, (byte) 0x81, (byte) 0x80, 0x01, 0x50, 0x00 }, // wrong TCK
        };
        // Each malformed ATR must throw IllegalArgumentException from the constructor; if one gets
        // through, fail reports its bytes.
        for (byte[] bad : malformed) {
            try {
                new com.galnevan.android.mtk.api.smartcardio.ATR(bad);
                fail(Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void apduParsing() {
        // Case 1 is a header only, so Ne is 0.
        CommandAPDU case1 = new CommandAPDU(0x00, 0x70, 0x80, 0x01);
        assertArrayEquals(new byte[] { 0x00, 0x70, (byte) 0x80, 0x01 }, case1.getBytes());
        assertEquals(0, case1.getNe());
        CommandAPDU case4 = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[] { 1, 2 }, 256);
        // toString prints every byte as two hex digits and a space; the final 00 is the Le for
        // 256.
        assertEquals("00 A4 04 00 02 01 02 00 ", case4.toString());
        // Parsing the encoded bytes reads Le 00 back as Ne 256.
        assertEquals(256, new CommandAPDU(case4.getBytes()).getNe());
        byte[] framed = { 9, 9, 0x00, (byte) 0xB0, 0x00, 0x00, 0x05 };
        // wrap with offset 2 and length 5, then slice, starts the buffer at the command. The
        // constructor must read from the buffer's position, not from index 0 of the backing array,
        // or the two 9 bytes would leak in.
        CommandAPDU sliced = new CommandAPDU(java.nio.ByteBuffer.wrap(framed, 2, 5).slice());
        assertArrayEquals(Arrays.copyOfRange(framed, 2, 7), sliced.getBytes());
        assertEquals(5, sliced.getNe());
        // A direct buffer has no accessible array; flip sets position 0 and limit 5, so the
        // constructor reads exactly the five bytes.
        java.nio.ByteBuffer direct = java.nio.ByteBuffer.allocateDirect(5).put(framed, 2, 5);
        direct.flip();
        // Commands built from a heap slice and a direct buffer with the same bytes compare equal.
        assertEquals(sliced, new CommandAPDU(direct));
        // Header, then extended Lc 00 00 02, two data bytes and extended Le 00 00, which stands
        // for 65536.
        CommandAPDU extended = new CommandAPDU(new byte[] { 0, (byte) 0xD6, 0, 0, 0, 0, 2, 7, 8, 0, 0 });
        assertEquals(2, extended.getNc());
        assertEquals(65536, extended.getNe());
        assertArrayEquals(new byte[] { 7, 8 }, extended.getData());
        byte[][] malformed = {
            { 0, (byte) 0xA4, 4 },                    // no full header
            { 0, (byte) 0xA4, 4, 0, 5, 1 },           // Lc 5 with one byte
            { 0, (byte) 0xA4, 4, 0, 0, 1 },           // 00 then too short to be extended
            { 0, (byte) 0xD6, 0, 0, 0, 0, 0, 1 },     // extended Lc 0
            { 0, (byte) 0xD6, 0, 0, 0, 0, 2, 7 },     // extended Lc 2 with one byte
        };
        // Every malformed command must throw IllegalArgumentException; a command that parses fails
        // the test with its bytes.
        for (byte[] bad : malformed) {
            try {
                new CommandAPDU(bad);
                fail(Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
        // The last two bytes are the status word and everything before them is data.
        ResponseAPDU r = new ResponseAPDU(new byte[] { 0x01, 0x02, (byte) 0x90, 0x00 });
        assertEquals(0x9000, r.getSW());
        assertArrayEquals(new byte[] { 1, 2 }, r.getData());
        try {
            // One byte cannot hold a status word.
            new ResponseAPDU(new byte[] { (byte) 0x90 });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void apduExtendedLengthsAndUnsignedHeader() {
        // 300 data bytes exceed the 255 a short Lc holds, so Lc becomes 00 plus two bytes. That
        // gives 4 + 3 + 300 = 307 bytes, with no Le because no Ne was given.
        CommandAPDU update = new CommandAPDU(0x80, 0xD6, 0x81, 0xFF, new byte[300]);
        assertEquals(Arrays.asList(0x80, 0xD6, 0x81, 0xFF),
                Arrays.asList(update.getCLA(), update.getINS(), update.getP1(), update.getP2()));
        assertEquals(307, update.getBytes().length);
        assertEquals(300, update.getNc());
        assertEquals(0, update.getNe());
        CommandAPDU read = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 1000);
        // Ne 1000 exceeds 256, so Le is extended: 00, then 03 E8 for 1000.
        assertEquals("00 B0 00 00 00 03 E8 ", read.toString());
        assertEquals(1000, read.getNe());
        CommandAPDU select = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[] { 1, 2 }, 65536);
        // With data, Lc is extended as 00 00 02, and Ne 65536 becomes a two-byte Le 00 00 with no
        // further 00.
        assertEquals("00 A4 04 00 00 00 02 01 02 00 00 ", select.toString());
        assertEquals(65536, select.getNe());
    }
}
