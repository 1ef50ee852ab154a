/*
 * Demonstrates the bundled SDK end to end and prints each result instead of asserting it; main
 * runs the single run method through JUnit so that Robolectric supplies the Android environment.
 * run signs the app once and then works through three parts: smart-card access on a scripted
 * SmartCardService loaded with CARD, the ATR and APDU value classes on their own, and fingerprint
 * work on a BiometryService. It ends by listing the template rows LocalDatabase kept. Screen and
 * names are shared with SdkBiometryTest. later inserts and removes the card from a second thread
 * while the main thread blocks in a wait call.
 */
package com.miveria.planner1Lite;

import android.app.Application;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.bio.PBBiometry;
import com.galnevan.android.mtk.api.bio.PBBiometryException;
import com.galnevan.android.mtk.api.bio.PBBiometryGUI;
import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.galnevan.android.mtk.api.smartcardio.ATR;
import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;
import com.galnevan.android.mtk.api.smartcardio.ResponseAPDU;
import com.galnevan.android.mtk.biometrics.DisplayStrings;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryTrust;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;
import com.galnevan.android.mtk.smartcard.CardATR;
import com.galnevan.android.mtk.standin.BiometryService;
import com.galnevan.android.mtk.standin.SmartCardService;
import com.miveria.planner1Lite.biometric.LocalDatabase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bundled SDK's start: runs each of its jobs on the service stand-ins, with a card and finger
 * images made here, and prints what it gets back. Not a test.
 */
@RunWith(PlannerTestRunner.class)
public class SdkExample {

    /** A dual T=0/T=1 card with the historical bytes "PLANNER1", one application and a file. */
    static final String CARD = "atr 3B 88 80 01 50 4C 41 4E 4E 45 52 31 72\n"
            + "apdu 00 A4 04 00 06 F0 50 4C 41 4E 31 = 90 00          # SELECT the application\n"
            + "apdu 00 B0 00 00 08 = 47 55 41 52 44 31 30 31 90 00    # READ BINARY: GUARD101\n"
            + "apdu 00 CA 00 5A 00 = 01 01 90 00                      # GET DATA: card number\n"
            + "control 42000001 = 46 57 20 31 2E 30                   # reader firmware: FW 1.0\n";

    public static void main(String[] args) {
        // Set before JUnit starts, so Robolectric instruments the Android jars at run time instead
        // of using preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(SdkExample.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Exit status is 0 only when run passed; the failure traces are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static PBInitializedCallback callback(final String name) {
        return new PBInitializedCallback() {
            public void initialized() { System.out.println(name + ": initialized"); }
            public void initializationFailed() { System.out.println(name + ": initialization failed"); }
            public void uninitialized() { System.out.println(name + ": uninitialized"); }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signing comes first, before any of the sections installs its service.
        SdkHost.signApp();
        smartCard(app);
        values();
        fingerprint(app);
        System.out.println("\n== 4. Application " + app.getClass().getName() + ", template store "
                + LocalDatabase.getInstance().getClass().getSimpleName());
        for (PBBiometryFinger f : LocalDatabase.getInstance().getEnrolledFingers()) {
            PBBiometryTemplate t = LocalDatabase.getInstance().getTemplate(f);
            System.out.println("  templates row: user " + f.getUserId() + " finger " + f.getPosition() + " "
                    + t.getTemplateType() + " " + t.getData().length + " bytes");
        }
    }

    private void smartCard(Application app) throws Exception {
        System.out.println("== 1. Smart card");
        final SmartCardService reader = new SmartCardService("Lector 0");
        SdkHost.install(SdkHost.SERVICES_PACKAGE, "com.galnevan.android.services.SmartCardService",
                SdkHost.SMART_CARD_ACTION, reader, SdkHost.APP_CERTIFICATE);
        // Construction starts the binding; idle() lets it finish so that list() sees the reader.
        MTKTerminals terminals = new MTKTerminals(app, callback("smart card service"));
        SdkHost.idle();
        // ALL lists readers with or without a card; only one reader is installed, so get(0) is
        // that one.
        List<CardTerminal> all = terminals.list(CardTerminals.State.ALL);
        CardTerminal terminal = all.get(0);
        System.out.println("readers: " + terminal.getName() + "; with a card: "
                + terminals.list(CardTerminals.State.CARD_PRESENT).size());
        System.out.println("card present: " + terminal.isCardPresent()
                + "; waitForCardPresent(200): " + terminal.waitForCardPresent(200));
        // The card is inserted on another thread 300 ms from now, while this thread blocks in
        // waitForCardPresent.
        later(300, new Runnable() { public void run() { reader.insert(CARD); } });
        long start = System.currentTimeMillis();
        System.out.println("card inserted after 300 ms; waitForCardPresent(5000): " + terminal.waitForCardPresent(5000)
                + " after about " + (System.currentTimeMillis() - start) / 100 * 100 + " ms");

        // "*" accepts either protocol; this connection is dropped without a reset and reopened
        // asking for T=1.
        Card card = terminal.connect("*");
        System.out.println("connect(*): " + card.getProtocol() + ", ATR " + card.getATR()
                + "= historical \"" + new String(card.getATR().getHistoricalBytes(), "US-ASCII") + "\"");
        card.disconnect(false);
        card = terminal.connect("T=1");
        // CardATR parses the raw ATR bytes to report the convention and the protocols.
        CardATR atr = new CardATR(card.getATR().getBytes());
        System.out.println("connect(T=1): " + card.getProtocol() + "; ATR direct convention " + atr.isDirectConvention()
                + ", protocols mask " + atr.getAvailProtocols() + ", default T=" + atr.getDefProtocol());

        CardChannel basic = card.getBasicChannel();
        // SELECT by application id on the basic channel, answered from the CARD script.
        ResponseAPDU r = basic.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00,
                new byte[] { (byte) 0xF0, 0x50, 0x4C, 0x41, 0x4E, 0x31 }));
        System.out.println("SELECT on channel 0: SW " + Integer.toHexString(r.getSW()));
        // An Ne of 8 asks for eight data bytes.
        r = basic.transmit(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 8));
        System.out.println("READ BINARY: \"" + new String(r.getData(), "US-ASCII") + "\" SW " + Integer.toHexString(r.getSW()));
        // This command has no line in the script, so the printed status word is whatever the
        // reader gives for unscripted commands.
        r = basic.transmit(new CommandAPDU(0x00, 0xD6, 0x00, 0x00, new byte[] { 1 }));
        System.out.println("UPDATE BINARY (not in the card's data): SW " + Integer.toHexString(r.getSW()));

        CardChannel channel = card.openLogicalChannel();
        // 16 bytes is room for the answer; n says how many were written, and copyOf trims the
        // array to them before the response is parsed.
        ByteBuffer response = ByteBuffer.allocate(16);
        int n = channel.transmit(ByteBuffer.wrap(new CommandAPDU(0x00, 0xCA, 0x00, 0x5A, 256).getBytes()), response);
        System.out.println("logical channel " + channel.getChannelNumber() + ": GET DATA answered "
                + n + " bytes " + new ResponseAPDU(Arrays.copyOf(response.array(), n)));
        channel.close();
        // Only the last three commands the reader received are printed.
        List<String> seen = reader.received();
        System.out.println("the card received: " + seen.subList(seen.size() - 3, seen.size()));

        // beginExclusive and endExclusive bracket a single command on the basic channel.
        card.beginExclusive();
        System.out.println("exclusive: GET DATA SW " + Integer.toHexString(
                basic.transmit(new CommandAPDU(0x00, 0xCA, 0x00, 0x5A, 256)).getSW()));
        card.endExclusive();
        System.out.println("control 0x42000001: \"" + new String(card.transmitControlCommand(0x42000001, new byte[0]), "US-ASCII") + "\"");
        // true asks for a card reset on disconnect.
        card.disconnect(true);
        System.out.println("disconnected with reset");

        later(300, new Runnable() { public void run() { reader.remove(); } });
        // Blocks until the removal thread has run, for up to five seconds.
        System.out.println("card removed after 300 ms; waitForCardAbsent(5000): " + terminal.waitForCardAbsent(5000));
        try {
            // Connecting with no card throws here; its class and message are printed.
            terminal.connect("*");
        } catch (Exception e) {
            System.out.println("connect with no card: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Static close of the terminals binding, ending the smart-card section.
        MTKTerminals.close();
    }

    private void values() {
        System.out.println("\n== 2. ATR and APDUs as values");
        // The printed length of the historical bytes comes from the ATR's own parsing of these
        // four bytes.
        ATR atr = new ATR(new byte[] { 0x3B, 0x02, 0x14, 0x50 });
        System.out.println("ATR " + atr + "historical " + atr.getHistoricalBytes().length + " bytes");
        try {
            // A malformed ATR; only the message of the IllegalArgumentException is printed.
            new ATR(new byte[] { 0x3B, (byte) 0x80, 0x01 });
        } catch (IllegalArgumentException e) {
            System.out.println("ATR 3B 80 01: " + e.getMessage());
        }
        // One command of each shape: no data and no Ne, Ne only, data only, data and Ne, and one
        // parsed from a buffer.
        CommandAPDU[] cases = {
            new CommandAPDU(0x00, 0x70, 0x80, 0x01),
            new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 256),
            new CommandAPDU(0x00, 0xD6, 0x00, 0x00, new byte[] { 1, 2, 3 }),
            new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[] { 1, 2 }, 16),
            new CommandAPDU(ByteBuffer.wrap(new byte[] { 9, 9, 0x00, (byte) 0xCA, 0x00, 0x5A, 0x00, 0x01, 0x00 }, 2, 7).slice()),
        };
        for (CommandAPDU c : cases) {
            System.out.println("command " + c + "Nc " + c.getNc() + " Ne " + c.getNe());
        }
        try {
            // An encoding the constructor is expected to reject; its message is printed.
            new CommandAPDU(new byte[] { 0, (byte) 0xA4, 4, 0, 5, 1 });
        } catch (IllegalArgumentException e) {
            System.out.println("command 00 A4 04 00 05 01: " + e.getMessage());
        }
        // The last two bytes form the status word and the rest is data, so Nr is 2.
        ResponseAPDU r = new ResponseAPDU(new byte[] { 0x01, 0x02, 0x61, 0x10 });
        System.out.println("response " + r + "data " + r.getNr() + " bytes, SW1 " + Integer.toHexString(r.getSW1())
                + " SW2 " + Integer.toHexString(r.getSW2()));
    }

    private void fingerprint(Application app) throws Exception {
        System.out.println("\n== 3. Fingerprint");
        // A fresh sensor for this section; the images queued below are used in the order they were
        // queued.
        final BiometryService sensor = new BiometryService();
        SdkHost.install(SdkHost.SERVICES_PACKAGE, "com.galnevan.android.services.BiometryService",
                SdkHost.BIOMETRY_ACTION, sensor, SdkHost.APP_CERTIFICATE);
        final PBBiometry bio = new PBBiometry(app, callback("biometry service"));
        SdkHost.idle();
        final LocalDatabase db = LocalDatabase.getInstance();
        final Screen gui = new Screen();

        PBBiometryFinger guard = new PBBiometryFinger(32, 1);
        PBBiometryFinger other = new PBBiometryFinger(7, 2);
        // The tip and faint images are rejected, and finger 2's take is captured and then
        // rejected; the three good takes of finger 1 complete an enrollment that needs 3.
        for (PBBiometryImage image : new PBBiometryImage[] { SdkHost.tip(1), SdkHost.faint(1), SdkHost.finger(1, 1),
                SdkHost.finger(2, 9), SdkHost.finger(1, 2), SdkHost.finger(1, 3) }) {
            sensor.placeFinger(image);
        }
        bio.enrollFinger(guard, db, gui, 3, new PBBiometryEnrollConfig(), null);
        System.out.println("enroll user 32 finger 1 (tip, faint, 3 good takes, one of another finger): " + gui.take());
        sensor.placeFinger(SdkHost.finger(2, 1));
        sensor.placeFinger(SdkHost.finger(2, 2));
        // No GUI this time, so this enrollment records no events.
        bio.enrollFinger(other, db, null, 2, new PBBiometryEnrollConfig(), null);
        System.out.println("enroll user 7 finger 2; enrolled: " + db.getEnrolledFingers().size() + " fingers");

        PBBiometryVerifyConfig config = new PBBiometryVerifyConfig(
                PBBiometryVerifyConfig.PBFalseAcceptRate.PBFalseAcceptRate10000,
                PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard);
        sensor.placeFinger(SdkHost.finger(1, 4));
        // The candidates are all enrolled fingers of both users.
        PBBiometryFinger found = bio.verifyFingers(db.getEnrolledFingers(), db, gui, null, config, null);
        System.out.println("verify a new take of user 32's finger: user " + found.getUserId() + " finger "
                + found.getPosition() + " " + gui.take());
        sensor.placeFinger(SdkHost.finger(3, 1));
        // A finger nobody enrolled prints null.
        System.out.println("verify a finger nobody enrolled: "
                + bio.verifyFingers(db.getEnrolledFingers(), db, gui, null, config, null) + " " + gui.take());

        sensor.placeFinger(SdkHost.finger(4, 1));
        bio.captureImages(gui, null);
        System.out.println("capture: " + gui.take() + ", bitmap " + gui.bitmap);

        // Trusts 1 and 2 reuse the templates just enrolled for users 32 and 7.
        bio.enrollOwnerTrust(1, "Supervisor", db.getTemplate(guard).getData(),
                PBBiometryVerifyConfig.PBFalseAcceptRate.PBFalseAcceptRate10000);
        bio.enrollOwnerTrust(2, "Coordinador", db.getTemplate(other).getData(),
                PBBiometryVerifyConfig.PBFalseAcceptRate.PBFalseAcceptRate10000);
        System.out.println("owner trusts: " + names(bio.getEnrolledTrusts()));
        sensor.placeFinger(SdkHost.finger(1, 5));
        System.out.println("verifyOwner with user 32's finger: " + names(bio.verifyOwner(gui, config, null)));
        sensor.placeFinger(SdkHost.finger(2, 5));
        System.out.println("verifyOwnerForApprove with user 7's finger: " + names(bio.verifyOwnerForApprove(gui, config, null)));
        bio.removeOwnerTrust(1);
        System.out.println("after removeOwnerTrust(1): " + names(bio.getEnrolledTrusts()));
        // Clears the events and the prompt flag, so awaitPrompt below waits for the prompt of the
        // new verification.
        gui.take();

        final List<Object> outcome = new ArrayList<Object>();
        Thread waiting = new Thread(new Runnable() {
            public void run() {
                try {
                    outcome.add(bio.verifyFingers(db.getEnrolledFingers(), db, gui, null, config, null));
                } catch (PBBiometryException e) {
                    outcome.add(e.getErrorDisplayName());
                }
            }
        });
        waiting.start();
        // No image is queued, so the verification blocks until cancel.
        gui.awaitPrompt();
        bio.cancel();
        // Waits at most five seconds; outcome is then printed whatever it holds.
        waiting.join(5000);
        System.out.println("verify with no finger on the sensor, then cancel: " + outcome);
        System.out.println("error names: 1 " + DisplayStrings.getErrorDisplayName(1) + ", 16 "
                + DisplayStrings.getErrorDisplayName(16) + ", 99 " + DisplayStrings.getErrorDisplayName(99));
        bio.close();
        try {
            // After close the call throws, and its code and name are printed.
            bio.cancel();
        } catch (PBBiometryException e) {
            System.out.println("after close: " + e.getBiometryError() + " " + e.getErrorDisplayName());
        }
    }

    /**
     * One "id name" entry per trust, printed as a list such as [5 Supervisor].
     */
    static String names(List<PBBiometryTrust> trusts) {
        List<String> names = new ArrayList<String>();
        for (PBBiometryTrust t : trusts) {
            names.add(t.getId() + " " + t.getName());
        }
        return names.toString();
    }

    /**
     * Runs r on a new thread after ms milliseconds; an interrupt during the sleep drops r.
     */
    static void later(final long ms, final Runnable r) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    return;
                }
                r.run();
            }
        }).start();
    }

    /** A GUI that notes the events it is shown. */
    static class Screen implements PBBiometryGUI {
        /**
         * Event names without the PBEvent prefix, plus ChosenImage and quality entries; the SDK's
         * threads and the test thread both reach them, hence the synchronized methods.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * The last image, described as "WIDTHxHEIGHT grey N".
         */
        String bitmap;
        /**
         * Set by a swipe prompt and cleared by take(); awaitPrompt waits on it.
         */
        private boolean prompted;

        public synchronized void displayEvent(PBEvent event, PBBiometryFinger finger) {
            // PBEventAlertImageCaptured becomes AlertImageCaptured, for example.
            events.add(event.name().replace("PBEvent", ""));
            prompted |= event == PBEvent.PBEventPromptSwipeFinger;
            // Wakes awaitPrompt so it checks the flag again.
            notifyAll();
        }

        public synchronized void displayImage(PBBiometryImage image) {
            android.graphics.Bitmap b = image.getBitmap();
            // & 0xFF keeps the low byte of the centre pixel's ARGB value, which is the blue
            // channel; in a grey pixel all three colour channels are equal.
            bitmap = b.getWidth() + "x" + b.getHeight() + " grey " + (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFF);
        }

        public synchronized void displayChosenImage(PBBiometryImage image) {
            events.add("ChosenImage");
        }

        public synchronized void displayQuality(int quality, int area, int vquality, int varea) {
            // Only quality and area are kept; vquality and varea are dropped.
            events.add("q" + quality + "/a" + area);
        }

        /**
         * Returns a copy and then clears, so each call sees only the events since the previous
         * one; it also resets prompted.
         */
        synchronized List<String> take() {
            List<String> seen = new ArrayList<String>(events);
            events.clear();
            prompted = false;
            return seen;
        }

        synchronized void awaitPrompt() throws InterruptedException {
            while (!prompted) {
                // wait(5000) wakes at least every five seconds to check again; the loop ends only
                // once prompted is true, which includes a prompt shown before this call.
                wait(5000);
            }
        }
    }
}
