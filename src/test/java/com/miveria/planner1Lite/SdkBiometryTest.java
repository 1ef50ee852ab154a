/*
 * Exercises fingerprint enrollment, verification, capture, cancellation and owner trusts through
 * the SDK's PBBiometry. A scripted BiometryService acts as the sensor and the app's LocalDatabase
 * is the template store. bind installs the service and waits for the binding; place queues finger
 * images in the order the sensor hands them out. Screen collects the GUI events, and tail and
 * alerts cut them down to what each check needs. LocalDatabase is one shared instance, so it is
 * closed after every test.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.bio.PBBiometry;
import com.galnevan.android.mtk.api.bio.PBBiometryException;
import com.galnevan.android.mtk.api.bio.PBBiometryVerifier;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;
import com.galnevan.android.mtk.standin.BiometryService;
import com.miveria.planner1Lite.biometric.LocalDatabase;
import com.miveria.planner1Lite.biometric.PBBiometricsExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK's fingerprint job, through PBBiometry, the BiometryService stand-in and LocalDatabase. */
@RunWith(PlannerTestRunner.class)
public class SdkBiometryTest {

    /**
     * Images queued here are used one per capture, in the order they were queued.
     */
    private final BiometryService sensor = new BiometryService();
    private final SdkExample.Screen gui = new SdkExample.Screen();
    private final List<String> calls = new ArrayList<String>();
    /**
     * User 32, finger position 1, as getUserId and getPosition report in the first test.
     */
    private final PBBiometryFinger guard = new PBBiometryFinger(32, 1);
    private final PBBiometryVerifyConfig config = new PBBiometryVerifyConfig(PBFalseAcceptRate.PBFalseAcceptRate10000,
            PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard);

    @After
    public void closeDatabase() {
        LocalDatabase.getInstance().close();
    }

    private PBBiometry bind(boolean genuine) {
        // genuine picks whether the service carries the app's certificate or another one, which
        // decides between the initialized and uninitialized callbacks.
        SdkHost.signApp();
        SdkHost.install(SdkHost.SERVICES_PACKAGE, "com.galnevan.android.services.BiometryService",
                SdkHost.BIOMETRY_ACTION, sensor, genuine ? SdkHost.APP_CERTIFICATE : SdkHost.OTHER_CERTIFICATE);
        PBBiometry bio = new PBBiometry(RuntimeEnvironment.getApplication(), new PBInitializedCallback() {
            public void initialized() { calls.add("initialized"); }
            public void initializationFailed() { calls.add("failed"); }
            public void uninitialized() { calls.add("uninitialized"); }
        });
        // Runs pending work so the binding completes and its callback is recorded before bind
        // returns.
        SdkHost.idle();
        return bio;
    }

    private void place(int finger, int... impressions) {
        // Queues one image for each impression number of the given finger, in order.
        for (int i : impressions) {
            sensor.placeFinger(SdkHost.finger(finger, i));
        }
    }

    private PBBiometryFinger verify(PBBiometry bio, PBBiometryVerifier verifier) throws PBBiometryException {
        LocalDatabase db = LocalDatabase.getInstance();
        // All enrolled fingers are candidates; a null verifier leaves the matching to the SDK.
        return bio.verifyFingers(db.getEnrolledFingers(), db, gui, verifier, config, null);
    }

    @Test
    public void enrollIntoTheAppsDatabaseThenVerify() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PBBiometricsExample);
        PBBiometry bio = bind(true);
        assertEquals(Arrays.asList("initialized"), calls);
        place(1, 1, 2, 3);
        // Three images for three takes; the last two GUI events are extraction and then
        // enrollment.
        bio.enrollFinger(guard, LocalDatabase.getInstance(), gui, 3, new PBBiometryEnrollConfig(), null);
        assertEquals(Arrays.asList("AlertTemplateExtracted", "AlertTemplateEnrolled"), tail(gui.take(), 2));

        SQLiteDatabase table = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("biometry.db").getPath(), null, 0);
        // Reads the app's database file directly, expecting exactly one row for the enrolled
        // finger.
        Cursor c = table.rawQuery("SELECT user_id, finger, type, length(data) FROM templates", null);
        assertTrue(c.moveToFirst());
        assertEquals("32 1 PBBiometryTemplateTypeISOCompactCard 146",
                c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getInt(3));
        assertFalse(c.moveToNext());
        c.close();
        table.close();

        // A fourth, new take of the same finger must match user 32, finger 1.
        place(1, 4);
        PBBiometryFinger found = verify(bio, null);
        assertEquals(32, found.getUserId());
        assertEquals(1, found.getPosition());
        // close() releases the service, which adds the uninitialized callback.
        bio.close();
        assertEquals(Arrays.asList("initialized", "uninitialized"), calls);
    }

    @Test
    public void badImagesOtherFingersAndNoMatch() throws Exception {
        PBBiometry bio = bind(true);
        LocalDatabase db = LocalDatabase.getInstance();
        // A fingertip image and a faint image come first; each is rejected with its own alert and
        // does not count as a take.
        sensor.placeFinger(SdkHost.tip(1));
        sensor.placeFinger(SdkHost.faint(1));
        place(1, 1);
        // Finger 2's image is captured but then rejected, so only the two images of finger 1 make
        // up the two takes.
        place(2, 1);
        place(1, 2);
        bio.enrollFinger(guard, db, gui, 2, new PBBiometryEnrollConfig(), null);
        List<String> events = gui.take();
        assertEquals(Arrays.asList("AlertAreaTooSmall", "AlertQualityTooBad", "AlertImageCaptured",
                "AlertImageCaptured", "AlertFingerRejected", "AlertImageCaptured"), alerts(events));

        place(3, 1);
        // A finger nobody enrolled gives null, not an exception, with FingerRejected as the last
        // event.
        assertNull(verify(bio, null));
        assertEquals("AlertFingerRejected", tail(gui.take(), 1).get(0));
        place(1, 3);
        // Without a GUI the match comes back as the very object passed in the list.
        assertSame(guard, bio.verifyFingers(Collections.singletonList(guard), db, null, null, config, null));
        assertTrue(db.deleteTemplate(guard));
        place(1, 4);
        // After its template is deleted, the finger is still a candidate but cannot match.
        assertNull(bio.verifyFingers(Collections.singletonList(guard), db, null, null, config, null));
        try {
            // An empty candidate list is an error, not a null result.
            bio.verifyFingers(new ArrayList<PBBiometryFinger>(), db, gui, null, config, null);
            fail();
        } catch (PBBiometryException e) {
            assertEquals(1, e.getBiometryError());
        }
    }

    @Test
    public void theCallersVerifierDecides() throws Exception {
        PBBiometry bio = bind(true);
        final LocalDatabase db = LocalDatabase.getInstance();
        place(1, 1);
        bio.enrollFinger(guard, db, null, 1, new PBBiometryEnrollConfig(), null);
        final List<String> asked = new ArrayList<String>();
        PBBiometryVerifier onCard = new PBBiometryVerifier() {
            public boolean verifyTemplate(PBBiometryTemplate probe, PBBiometryTemplate reference,
                    PBFalseAcceptRate far) {
                asked.add("template " + far);
                return false;
            }
            public boolean verifyTemplateSmartcard(PBBiometryTemplate probe, PBBiometryFinger reference,
                    PBFalseAcceptRate far) throws PBBiometryException {
                asked.add("card " + reference.getUserId());
                throw new PBBiometryException(8); // the verifier's own failure code comes back as is
            }
        };
        place(1, 2);
        PBBiometryFinger onlyOnCard = new PBBiometryFinger(40, 3);
        try {
            // The candidates are tried in list order, as asked shows: guard has a template in db
            // and goes to verifyTemplate, then user 40 goes to verifyTemplateSmartcard, whose
            // exception ends the call.
            bio.verifyFingers(Arrays.asList(guard, onlyOnCard), db, null, onCard, config, null);
            fail();
        } catch (PBBiometryException e) {
            assertEquals("PB_ERROR_TIMEOUT", e.getErrorDisplayName());
        }
        assertEquals(Arrays.asList("template PBFalseAcceptRate10000", "card 40"), asked);
    }

    @Test
    public void captureCancelAndOwnerTrusts() throws Exception {
        final PBBiometry bio = bind(true);
        place(4, 1);
        // One image: the captured alert is second to last among the events, and the bitmap is 96
        // by 96.
        bio.captureImages(gui, null);
        assertEquals("AlertImageCaptured", tail(gui.take(), 2).get(0));
        assertEquals("96x96", gui.bitmap.substring(0, 5));
        sensor.placeFinger(SdkHost.faint(4));
        place(4, 2);
        // The faint image is rejected on quality and the next one is captured, with these two
        // extra limits passed.
        bio.captureImages(gui, 50, 40, null);
        assertEquals(Arrays.asList("AlertQualityTooBad", "AlertImageCaptured"), alerts(gui.take()));

        final List<Object> outcome = new ArrayList<Object>();
        Thread waiting = new Thread(new Runnable() {
            public void run() {
                try {
                    bio.captureImages(gui, null);
                } catch (PBBiometryException e) {
                    outcome.add(e.getErrorDisplayName());
                }
            }
        });
        waiting.start();
        // take() above cleared the prompt flag, so this returns only once the waiting capture has
        // asked for a finger, and cancel then hits a running capture.
        gui.awaitPrompt();
        bio.cancel();
        // The join is bounded: if cancel did nothing, the check below fails instead of the test
        // hanging.
        waiting.join(5000);
        assertEquals(Arrays.asList("PB_ERROR_CANCELLED"), outcome);

        place(1, 1);
        bio.enrollFinger(guard, LocalDatabase.getInstance(), null, 1, new PBBiometryEnrollConfig(), null);
        // The trust is built from the guard's stored template data.
        bio.enrollOwnerTrust(5, "Supervisor", LocalDatabase.getInstance().getTemplate(guard).getData(),
                PBFalseAcceptRate.PBFalseAcceptRate1000);
        assertEquals("[5 Supervisor]", SdkExample.names(bio.getEnrolledTrusts()));
        place(1, 2);
        assertEquals("[5 Supervisor]", SdkExample.names(bio.verifyOwner(gui, config, null)));
        place(2, 1);
        // A different finger matches no trust and gives an empty list.
        assertEquals("[]", SdkExample.names(bio.verifyOwnerForApprove(gui, config, null)));
        bio.removeOwnerTrust(5);
        try {
            // Removing an id that is already gone throws.
            bio.removeOwnerTrust(5);
            fail();
        } catch (PBBiometryException e) {
            assertEquals(1, e.getBiometryError());
        }
    }

    @Test
    public void serviceSignedByAnotherCertificateIsRefused() throws Exception {
        PBBiometry bio = bind(false);
        // Only uninitialized is reported, with no initialized or failed callback.
        assertEquals(Arrays.asList("uninitialized"), calls);
        assertFalse(bio.isInitialized());
        place(1, 1);
        try {
            bio.captureImages(gui, null);
            fail();
        } catch (PBBiometryException e) {
            assertEquals("PB_ERROR_NOT_INITIALIZED", e.getErrorDisplayName());
        }
        // The refused call has shown nothing on the GUI.
        assertTrue(gui.take().isEmpty());
    }

    /**
     * Returns a view of the last n items; an n larger than the list throws.
     */
    private static List<String> tail(List<String> list, int n) {
        return list.subList(list.size() - n, list.size());
    }

    /**
     * Keeps the image, area, quality and finger alerts and drops prompts and every other event.
     */
    private static List<String> alerts(List<String> events) {
        List<String> alerts = new ArrayList<String>();
        for (String e : events) {
            if (e.startsWith("AlertImage") || e.startsWith("AlertArea") || e.startsWith("AlertQuality")
                    || e.startsWith("AlertFinger")) {
                alerts.add(e);
            }
        }
        return alerts;
    }
}
