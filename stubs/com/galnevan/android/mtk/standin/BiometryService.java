// Stand-in for the SDK's BiometryService: the Android service behind the action
// com.galnevan.android.intent.BiometryService, which drives the device's fingerprint sensor and
// its extractor and matcher. In-process binder; the run places 8-bit grey finger images on the
// sensor, the service extracts ridge-orientation templates from them, stores them through the
// caller's database, matches them and keeps the device owner trusts in memory.
package com.galnevan.android.mtk.standin;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.BiometryConstants;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometry;
import com.galnevan.android.mtk.biometrics.IPBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.IPBBiometryGUI;
import com.galnevan.android.mtk.biometrics.IPBBiometryVerifier;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryTrustInternal;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Images are cut in 8x8 blocks. A block darker on average than 220 is finger; area is the share of
 * finger blocks, quality the mean contrast (standard deviation, 50 and more counting 100) over
 * them. The template is the blocks across, the blocks down, then per block the ridge direction in
 * degrees (0-179) or 255 for background. Two templates score 0-100: the best mean of cos(2 x the
 * angle between them) over shifts of up to 3 blocks, on the blocks both hold.
 */
public class BiometryService extends IPBBiometry.Stub implements BiometryConstants {

    static final int PROMPT_SWIPE_FINGER = 0x1003;
    static final int ALERT_QUALITY_TOO_BAD = 0x2005;
    static final int ALERT_AREA_TOO_SMALL = 0x2006;
    static final int ALERT_IMAGE_CAPTURED = 0x2007;
    static final int ALERT_TEMPLATE_EXTRACTED = 0x200B;
    static final int ALERT_TEMPLATE_ENROLLED = 0x200C;
    static final int ALERT_FINGER_REJECTED = 0x2011;
    /** What an image must reach to be enrolled, verified or matched against a trust. */
    static final int MIN_QUALITY = 50;
    static final int MIN_AREA = 40;
    static final long CAPTURE_TIMEOUT_MS = 10000;
    private static final int BLOCK = 8;
    private static final int SHIFT = 3;

    private final Deque<PBBiometryImage> sensor = new ArrayDeque<PBBiometryImage>();
    private final Map<Integer, Trust> trusts = new TreeMap<Integer, Trust>();
    private boolean busy;
    private boolean cancelled;

    private static class Trust {
        String name;
        byte[] template;
        PBFalseAcceptRate far;
    }

    /**
     * Lays a finger on the sensor: the next capture takes this image.
     */
    public synchronized void placeFinger(PBBiometryImage image) {
        sensor.add(image);
        notifyAll();
    }

    /**
     * The score a probe must reach against a reference at a false accept rate.
     */
    static int threshold(PBFalseAcceptRate far) {
        switch (far) {
        case PBFalseAcceptRate100:
            return 75;
        case PBFalseAcceptRate1000:
            return 80;
        case PBFalseAcceptRate10000:
            return 85;
        default:
            return 90;
        }
    }

    @Override
    public synchronized void cancel(BiometryErrorCode error) {
        if (busy) {
            cancelled = true;
            notifyAll();
        }
    }

    /**
     * Takes nbrOfImages good images that match the first one, extracts the template of the best
     * and stores it for the finger through the caller's database.
     */
    @Override
    public void enrollFinger(IPBClientAlive clientAlive, PBBiometryFinger finger, IPBBiometryDatabase database,
            IPBBiometryGUI gui, int nbrOfImages, PBBiometryEnrollConfig config, Bundle guiConfig,
            BiometryErrorCode error) throws RemoteException {
        if (nbrOfImages < 1) {
            error.setErrorCode(PB_ERROR_INVALID_PARAMETER);
            return;
        }
        begin();
        try {
            PBBiometryImage best = null;
            int bestQuality = -1;
            byte[] first = null;
            for (int taken = 0; taken < nbrOfImages; ) {
                PBBiometryImage image = capture(gui, finger, MIN_QUALITY, MIN_AREA, error);
                if (image == null) {
                    return;
                }
                byte[] template = extract(image);
                if (first != null && score(template, first) < threshold(PBFalseAcceptRate.PBFalseAcceptRate1000)) {
                    if (!event(gui, ALERT_FINGER_REJECTED, finger, error)) {
                        return;
                    }
                    continue;
                }
                if (first == null) {
                    first = template;
                }
                int quality = measure(image)[0];
                if (quality > bestQuality) {
                    best = image;
                    bestQuality = quality;
                }
                taken++;
            }
            if (gui != null) {
                gui.displayChosenImage(best, error);
            }
            PBBiometryTemplate template = new PBBiometryTemplate(extract(best));
            if (!event(gui, ALERT_TEMPLATE_EXTRACTED, finger, error)) {
                return;
            }
            boolean stored = database.insertTemplate(template, finger, error);
            if (error.getErrorCode() != 0) {
                return;
            }
            if (!stored) {
                error.setErrorCode(PB_ERROR_DATABASE);
                return;
            }
            event(gui, ALERT_TEMPLATE_ENROLLED, finger, error);
        } finally {
            end();
        }
    }

    /**
     * Takes one good image and returns the first finger whose template matches it: with the
     * caller's verifier when one is given (on the card when the database has no template), else
     * with this service's matcher. No match returns null.
     */
    @Override
    public PBBiometryFinger verifyFingers(IPBClientAlive clientAlive, List<PBBiometryFinger> fingers,
            IPBBiometryDatabase database, IPBBiometryGUI gui, IPBBiometryVerifier verifier,
            PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException {
        begin();
        try {
            PBBiometryImage image = capture(gui, null, MIN_QUALITY, MIN_AREA, error);
            if (image == null) {
                return null;
            }
            PBBiometryTemplate probe = new PBBiometryTemplate(extract(image), config.getTemplateType());
            if (!event(gui, ALERT_TEMPLATE_EXTRACTED, null, error)) {
                return null;
            }
            String far = config.getFalseAcceptRate().name();
            for (PBBiometryFinger finger : fingers) {
                PBBiometryTemplate reference = database.getTemplate(finger, error);
                if (error.getErrorCode() != 0) {
                    return null;
                }
                boolean match;
                if (verifier != null && reference != null) {
                    match = verifier.verifyTemplate(probe, reference, far, error);
                } else if (verifier != null) {
                    match = verifier.verifyTemplateSmartcard(probe, finger, far, error);
                } else {
                    match = reference != null
                            && score(probe.getData(), reference.getData()) >= threshold(config.getFalseAcceptRate());
                }
                if (error.getErrorCode() != 0) {
                    return null;
                }
                if (match) {
                    return finger;
                }
            }
            event(gui, ALERT_FINGER_REJECTED, null, error);
            return null;
        } finally {
            end();
        }
    }

    /**
     * The trustee is a template from this service; a trust with the same id is replaced.
     */
    @Override
    public synchronized void enrollOwnerTrust(int id, String trusteeName, byte[] trustee, String falseAcceptRate,
            BiometryErrorCode error) {
        Trust trust = new Trust();
        try {
            trust.far = PBFalseAcceptRate.valueOf(falseAcceptRate);
        } catch (IllegalArgumentException e) {
            error.setErrorCode(PB_ERROR_INVALID_PARAMETER);
            return;
        }
        if (trustee == null || trustee.length < 2 || trustee.length != 2 + (trustee[0] & 0xFF) * (trustee[1] & 0xFF)) {
            error.setErrorCode(PB_ERROR_INVALID_PARAMETER);
            return;
        }
        trust.name = trusteeName;
        trust.template = trustee.clone();
        trusts.put(id, trust);
    }

    @Override
    public synchronized void removeOwnerTrust(int id, BiometryErrorCode error) {
        if (trusts.remove(id) == null) {
            error.setErrorCode(PB_ERROR_INVALID_PARAMETER);
        }
    }

    @Override
    public synchronized List<PBBiometryTrustInternal> getEnrolledTrusts(BiometryErrorCode error) {
        List<PBBiometryTrustInternal> list = new ArrayList<PBBiometryTrustInternal>();
        for (Map.Entry<Integer, Trust> e : trusts.entrySet()) {
            list.add(new PBBiometryTrustInternal(e.getKey(), e.getValue().name));
        }
        return list;
    }

    @Override
    public List<PBBiometryTrustInternal> verifyOwner(IPBClientAlive clientAlive, IPBBiometryGUI gui,
            PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException {
        return matchTrusts(gui, config, error);
    }

    @Override
    public List<PBBiometryTrustInternal> verifyOwnerForApprove(IPBClientAlive clientAlive, IPBBiometryGUI gui,
            PBBiometryVerifyConfig config, Bundle guiConfig, BiometryErrorCode error) throws RemoteException {
        return matchTrusts(gui, config, error);
    }

    /**
     * Takes one image, whatever its quality.
     */
    @Override
    public void captureImages(IPBClientAlive clientAlive, IPBBiometryGUI gui, Bundle guiConfig,
            BiometryErrorCode error) throws RemoteException {
        captureImagesWithMinValues(clientAlive, gui, 0, 0, guiConfig, error);
    }

    /**
     * Takes images until one reaches the given quality and area.
     */
    @Override
    public void captureImagesWithMinValues(IPBClientAlive clientAlive, IPBBiometryGUI gui, int minQuality,
            int minArea, Bundle guiConfig, BiometryErrorCode error) throws RemoteException {
        begin();
        try {
            PBBiometryImage image = capture(gui, null, minQuality, minArea, error);
            if (image != null && gui != null) {
                gui.displayChosenImage(image, error);
            }
        } finally {
            end();
        }
    }

    /**
     * The trusts whose template matches one good image, each at its own false accept rate and at
     * least at the one asked for.
     */
    private List<PBBiometryTrustInternal> matchTrusts(IPBBiometryGUI gui, PBBiometryVerifyConfig config,
            BiometryErrorCode error) throws RemoteException {
        begin();
        try {
            PBBiometryImage image = capture(gui, null, MIN_QUALITY, MIN_AREA, error);
            if (image == null) {
                return null;
            }
            byte[] probe = extract(image);
            if (!event(gui, ALERT_TEMPLATE_EXTRACTED, null, error)) {
                return null;
            }
            List<PBBiometryTrustInternal> verified = new ArrayList<PBBiometryTrustInternal>();
            synchronized (this) {
                for (Map.Entry<Integer, Trust> e : trusts.entrySet()) {
                    int needed = Math.max(threshold(e.getValue().far), threshold(config.getFalseAcceptRate()));
                    if (score(probe, e.getValue().template) >= needed) {
                        verified.add(new PBBiometryTrustInternal(e.getKey(), e.getValue().name));
                    }
                }
            }
            if (verified.isEmpty()) {
                event(gui, ALERT_FINGER_REJECTED, null, error);
            }
            return verified;
        } finally {
            end();
        }
    }

    /**
     * Prompts and takes images until one reaches the quality and area, showing each with its
     * measures. Null when cancelled, timed out or the gui failed (the code is in error).
     */
    private PBBiometryImage capture(IPBBiometryGUI gui, PBBiometryFinger finger, int minQuality, int minArea,
            BiometryErrorCode error) throws RemoteException {
        while (true) {
            if (!event(gui, PROMPT_SWIPE_FINGER, finger, error)) {
                return null;
            }
            PBBiometryImage image = nextImage(error);
            if (image == null) {
                return null;
            }
            int[] measures = measure(image);
            if (gui != null) {
                gui.displayImage(image, error);
                gui.displayQuality(measures[0], measures[1], minQuality, minArea, error);
            }
            int alert = measures[1] < minArea ? ALERT_AREA_TOO_SMALL
                    : measures[0] < minQuality ? ALERT_QUALITY_TOO_BAD : ALERT_IMAGE_CAPTURED;
            if (!event(gui, alert, finger, error)) {
                return null;
            }
            if (alert == ALERT_IMAGE_CAPTURED) {
                return image;
            }
        }
    }

    private boolean event(IPBBiometryGUI gui, int eventId, PBBiometryFinger finger, BiometryErrorCode error)
            throws RemoteException {
        if (gui != null && error.getErrorCode() == 0) {
            gui.displayEvent(eventId, finger, error);
        }
        return error.getErrorCode() == 0;
    }

    private synchronized PBBiometryImage nextImage(BiometryErrorCode error) {
        long deadline = System.currentTimeMillis() + CAPTURE_TIMEOUT_MS;
        while (!cancelled && sensor.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                error.setErrorCode(PB_ERROR_TIMEOUT);
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        if (cancelled) {
            error.setErrorCode(PB_ERROR_CANCELLED);
            return null;
        }
        return sensor.poll();
    }

    private synchronized void begin() {
        busy = true;
        cancelled = false;
    }

    private synchronized void end() {
        busy = false;
        cancelled = false;
    }

    private static int grey(PBBiometryImage image, int x, int y) {
        return image.getData()[y * image.getImageWidth() + x] & 0xFF;
    }

    /**
     * {quality, area}, both 0-100.
     */
    static int[] measure(PBBiometryImage image) {
        int bw = image.getImageWidth() / BLOCK, bh = image.getImageHeight() / BLOCK;
        int finger = 0;
        double contrast = 0;
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                double sum = 0, squares = 0;
                for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                    for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                        int g = grey(image, x, y);
                        sum += g;
                        squares += g * g;
                    }
                }
                double mean = sum / (BLOCK * BLOCK);
                if (mean < 220) {
                    finger++;
                    contrast += Math.min(100, Math.sqrt(Math.max(0, squares / (BLOCK * BLOCK) - mean * mean)) * 2);
                }
            }
        }
        int blocks = Math.max(1, bw * bh);
        return new int[] { finger == 0 ? 0 : (int) (contrast / finger), 100 * finger / blocks };
    }

    /**
     * The ridge direction of each finger block, from the averaged squared grey gradients.
     */
    static byte[] extract(PBBiometryImage image) {
        int w = image.getImageWidth();
        int bw = w / BLOCK, bh = image.getImageHeight() / BLOCK;
        byte[] template = new byte[2 + bw * bh];
        template[0] = (byte) bw;
        template[1] = (byte) bh;
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                double sum = 0, vx = 0, vy = 0;
                for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                    for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                        sum += grey(image, x, y);
                        int gx = grey(image, Math.min(x + 1, w - 1), y) - grey(image, Math.max(x - 1, 0), y);
                        int gy = grey(image, x, Math.min(y + 1, image.getImageHeight() - 1))
                                - grey(image, x, Math.max(y - 1, 0));
                        vx += 2.0 * gx * gy;
                        vy += (double) gx * gx - (double) gy * gy;
                    }
                }
                int value = 255;
                if (sum / (BLOCK * BLOCK) < 220 && (vx != 0 || vy != 0)) {
                    double gradient = Math.toDegrees(0.5 * Math.atan2(vx, vy));
                    value = (int) Math.round(gradient + 90 + 180) % 180;
                }
                template[2 + by * bw + bx] = (byte) value;
            }
        }
        return template;
    }

    /**
     * 0-100; 0 when the templates differ in size or share fewer than a quarter of the smaller
     * one's finger blocks at every shift.
     */
    static int score(byte[] probe, byte[] reference) {
        if (probe.length != reference.length || probe[0] != reference[0]) {
            return 0;
        }
        int bw = probe[0] & 0xFF, bh = probe[1] & 0xFF;
        int minimum = Math.max(4, Math.min(count(probe), count(reference)) / 4);
        double best = 0;
        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                double sum = 0;
                int shared = 0;
                for (int y = Math.max(0, -dy); y < Math.min(bh, bh - dy); y++) {
                    for (int x = Math.max(0, -dx); x < Math.min(bw, bw - dx); x++) {
                        int p = probe[2 + y * bw + x] & 0xFF;
                        int r = reference[2 + (y + dy) * bw + x + dx] & 0xFF;
                        if (p != 255 && r != 255) {
                            sum += Math.cos(Math.toRadians(2 * (p - r)));
                            shared++;
                        }
                    }
                }
                if (shared >= minimum) {
                    best = Math.max(best, sum / shared);
                }
            }
        }
        return (int) Math.round(100 * best);
    }

    private static int count(byte[] template) {
        int n = 0;
        for (int i = 2; i < template.length; i++) {
            if ((template[i] & 0xFF) != 255) {
                n++;
            }
        }
        return n;
    }
}
