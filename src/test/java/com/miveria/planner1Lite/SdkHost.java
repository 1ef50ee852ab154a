/*
 * Sets up the device side of the SDK for Robolectric tests. signApp and install write package
 * signatures, services, intent filters and bind results into the shadow package manager and
 * application. idle drains the main looper, where a queued bind is delivered. finger, faint and
 * tip draw seeded synthetic greyscale fingerprints through one pad routine, so the same arguments
 * always yield the same image.
 */
package com.miveria.planner1Lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.galnevan.android.mtk.biometrics.PBBiometryImage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Random;

/**
 * The device side of the bundled SDK in a Robolectric run: the app and the services' package
 * signed with certificates, the services resolved by their actions and their binders handed over
 * on bind, as a device has them; and the finger images a run lays on the sensor.
 */
final class SdkHost {

    static final String SERVICES_PACKAGE = "com.galnevan.android.services";
    static final String SMART_CARD_ACTION = "com.galnevan.android.intent.SmartCardService";
    static final String BIOMETRY_ACTION = "com.galnevan.android.intent.BiometryService";
    /** Made-up certificates: the app's, and another signer's. */
    static final Signature APP_CERTIFICATE = new Signature("308201a2308201a0a00302010202045e1f0c1d");
    static final Signature OTHER_CERTIFICATE = new Signature("308201a2308201a0a00302010202049b3e77a0");
    /**
     * Width and height of every image pad builds, in pixels; the image is SIZE*SIZE grey bytes
     * stored row by row.
     */
    static final int SIZE = 96;

    private SdkHost() {
    }

    /** Signs the app's own package with the app's certificate. */
    static void signApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the app package's signers, so a service installed with APP_CERTIFICATE has the
        // same signer as the app and one with OTHER_CERTIFICATE a different one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { APP_CERTIFICATE };
    }

    /**
     * Installs the service className of package pkg, signed with certificate, for the action; a bind
     * to it hands over binder.
     */
    static ComponentName install(String pkg, String className, String action, IBinder binder, Signature certificate) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The package is created only once; a later install into the same package reuses it, and
        // the signature line below then replaces the signer for all its services.
        if (pm.getInternalMutablePackageInfo(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
        }
        // Must follow the install above, since getInternalMutablePackageInfo returns null for a
        // package not yet installed.
        pm.getInternalMutablePackageInfo(pkg).signatures = new Signature[] { certificate };
        ComponentName service = new ComponentName(pkg, className);
        pm.addServiceIfNotPresent(service);
        // Lets an intent carrying only the action resolve to this service.
        pm.addIntentFilterForService(service, new IntentFilter(action));
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Hands binder to a bind for an intent with this action and component; the connection
        // callback waits on the main looper, so callers run idle afterwards.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, binder);
        return service;
    }

    /** Delivers what the main thread has pending, such as onServiceConnected. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An impression of a finger: its own ridge pattern (direction and bend) in an oval pad on
     * white, moved by up to 4 pixels, with its own ridge phase and grey noise.
     */
    static PBBiometryImage finger(int finger, int impression) {
        // The seed mixes finger and impression: finger 3, impression 2 gives 3*7919+2 = 23759.
        // Repeated calls reproduce an impression, while impressions of one finger differ in
        // offset, phase and noise.
        Random random = new Random(finger * 7919L + impression);
        // Each offset is nextInt(9)-4, so it lies in -4..4.
        return pad(finger, random.nextInt(9) - 4, random.nextInt(9) - 4, 0.40, 90, random);
    }

    /** A finger pressed too lightly: the pad is there but the ridges barely show. */
    static PBBiometryImage faint(int finger) {
        // Contrast 3 instead of 90 keeps grey values near 120, about 117 to 123 before noise, with
        // the same noise spread.
        return pad(finger, 0, 0, 0.40, 3, new Random(finger));
    }

    /** Only the tip of a finger touches the sensor. */
    static PBBiometryImage tip(int finger) {
        // Radius 0.15 shrinks the oval's half-axes from 38.4 by 44.16 pixels to 14.4 by 20.16;
        // like faint, it has no offset and is seeded by finger only.
        return pad(finger, 0, 0, 0.15, 90, new Random(finger));
    }

    private static PBBiometryImage pad(int finger, int dx, int dy, double radius, int contrast, Random random) {
        // Ridge direction depends only on the finger: finger 3 gives 216 % 180 = 36 degrees.
        // Because the steps are 72 degrees, fingers five apart share a direction.
        double angle = Math.toRadians(finger * 72 % 180);
        // The sign follows parity and the size the remainder by 3: finger 2 gives +0.003, finger 3
        // gives -0.001. It scales the u*u - v*v term that curves the ridges.
        double bend = (finger % 2 == 0 ? 1 : -1) * 0.001 * (1 + finger % 3);
        double phase = random.nextDouble() * 2 * Math.PI;
        byte[] grey = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double u = x - dx - SIZE / 2.0, v = y - dy - SIZE / 2.0;
                // An ellipse test: r is 1 on an oval whose horizontal half-axis is SIZE*radius and
                // vertical one 0.06*SIZE longer, e.g. 38.4 and 44.16 pixels for radius 0.40.
                // Pixels with r above 1 stay white.
                double r = Math.pow(u / (SIZE * radius), 2) + Math.pow(v / (SIZE * (radius + 0.06)), 2);
                int g = 255;
                if (r <= 1) {
                    // The phase advances 2π every 8 pixels along the ridge direction, so the
                    // unbent ridge period is 8 pixels.
                    double ridge = 2 * Math.PI / 8 * (u * Math.cos(angle) + v * Math.sin(angle))
                            + bend * (u * u - v * v) + phase;
                    // Grey is 120 plus contrast times the cosine plus Gaussian noise of deviation
                    // 10. Noise is drawn only inside the pad, so the image depends on the order
                    // the loops visit pixels.
                    g = (int) Math.round(120 + contrast * Math.cos(ridge) + random.nextGaussian() * 10);
                }
                // Clamping keeps values in 0..255 before the cast, which stores 128..255 as
                // negative bytes.
                grey[y * SIZE + x] = (byte) Math.max(0, Math.min(255, g));
            }
        }
        return new PBBiometryImage(grey, SIZE, SIZE);
    }
}
