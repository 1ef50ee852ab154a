/*
 * Supplies device inputs that tests control, on top of Robolectric's shadows. The Camara shadow
 * holds the shared camera state. foto queues the bytes that the next takePicture hands to the jpeg
 * callback. setPreviewCallback records which camera a screen reads preview frames from, and qr
 * feeds that camera a drawn NV21 frame. Call foto before the picture is taken, and qr only after a
 * screen has registered its preview callback. The remaining methods set a GPS fix, a Wi-Fi-only
 * network, the location permission and the sounds MediaPlayer accepts, each through its
 * Robolectric shadow.
 */
package com.miveria.planner1Lite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The devices a run or a test supplies, on top of Robolectric's shadows: the picture the camera
 * takes, a QR code held in front of the camera's preview, a GPS fix, and the sounds the device
 * can play. Its camera shadow is listed in robolectric.properties, for every test and the start.
 * The camera screens' MediaScannerConnection needs nothing here: Robolectric registers its
 * FakeMediaProvider as "media", so connect() succeeds, and scanFile only logs "Failed to scan"
 * on its background thread (the fake answers the scan call with null) before calling
 * onScanCompleted, which disconnects.
 */
public final class Dispositivos {

    private Dispositivos() {
    }

    /** The next photo the camera takes: these JPEG bytes. Without one it hands over an empty picture. */
    public static void foto(byte[] jpeg) {
        // Each call supplies one picture, since takePicture clears it after use.
        Camara.siguienteFoto = jpeg;
    }

    /** The next photo the camera takes: the bytes of this JPEG file. */
    public static void foto(String archivo) {
        try {
            // An unreadable file becomes UncheckedIOException, so the test fails at this call.
            foto(Files.readAllBytes(Paths.get(archivo)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Shows a QR code with this text to the camera whose preview frames an app screen reads. */
    public static void qr(String texto) {
        // The camera that last registered a non-null preview callback.
        Camara camara = Camara.conVistaPrevia;
        if (camara == null) {
            throw new IllegalStateException("no screen reads camera preview frames");
        }
        Camera.Size tamano = camara.real.getParameters().getPreviewSize();
        // The code fills three quarters of the shorter side: a 640x480 preview gives a 360x360
        // code.
        int lado = Math.min(tamano.width, tamano.height) * 3 / 4;
        BitMatrix codigo;
        try {
            codigo = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        // NV21 frame: a luminance plane (white, with the code in the middle), then chroma at 128.
        byte[] cuadro = new byte[tamano.width * tamano.height * 3 / 2];
        Arrays.fill(cuadro, 0, tamano.width * tamano.height, (byte) 255);
        // A chroma of 128 means no colour, so the frame is grey-scale.
        Arrays.fill(cuadro, tamano.width * tamano.height, cuadro.length, (byte) 128);
        // Centres the code: for 640x480 and a 360 code, x0 = 140 and y0 = 60.
        int x0 = (tamano.width - codigo.getWidth()) / 2;
        int y0 = (tamano.height - codigo.getHeight()) / 2;
        for (int y = 0; y < codigo.getHeight(); y++) {
            for (int x = 0; x < codigo.getWidth(); x++) {
                if (codigo.get(x, y)) {
                    // Set modules become black luminance (0) on the white field; only the Y plane
                    // is written.
                    cuadro[(y0 + y) * tamano.width + x0 + x] = 0;
                }
            }
        }
        // Hands the frame to the registered PreviewCallback, as the camera would.
        camara.invokePreviewCallback(cuadro);
    }

    /** A GPS fix at this position, as the last known location and to every GPS listener. */
    public static void ubicacion(double latitud, double longitud) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        // Accuracy is 5 m. The wall-clock time and elapsed-realtime stamps give the fix both
        // clocks a real GPS fix carries.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation sets the last known location and notifies the GPS listeners.
        shadowOf(manager).simulateLocation(fix);
    }

    /** A device without a mobile radio, such as a Wi-Fi-only tablet, online through its Wi-Fi. */
    public static void soloWifi() {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Mobile info is null, so asking for TYPE_MOBILE finds no such network, while Wi-Fi is
        // both present and active.
        shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(red).setActiveNetworkInfo(wifi);
    }

    /** The listeners still registered for location updates. */
    public static List<LocationListener> escuchasDeUbicacion() {
        // Lets a test check that a screen removed its location listeners when it closed.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    /** The user grants the app the location permission. */
    public static void permisoUbicacion() {
        // Fine and coarse are both granted, so a check for either succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The device's speaker: it plays the app's raw sounds and the system's default ringtone,
     * notification and alarm sounds (without it Robolectric's MediaPlayer knows no sound, and
     * RingtoneManager.getRingtone answers null).
     */
    public static void sonidos() {
        Context app = RuntimeEnvironment.getApplication();
        final List<DataSource> conocidos = new ArrayList<>();
        // Every field of R.raw is a sound resource; each becomes an android.resource URI built
        // from its resource name.
        for (Field sonido : R.raw.class.getFields()) {
            conocidos.add(DataSource.toDataSource(app,
                    Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sonido.getName())));
        }
        for (Uri sistema : new Uri[]{Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_NOTIFICATION_URI,
                Settings.System.DEFAULT_ALARM_ALERT_URI}) {
            conocidos.add(DataSource.toDataSource(app, sistema));
        }
        // Known sources report a 300 ms duration and no preparation delay. Any other source gets
        // null, which ShadowMediaPlayer treats as unknown media; matching uses DataSource
        // equality.
        ShadowMediaPlayer.setMediaInfoProvider(
                fuente -> conocidos.contains(fuente) ? new ShadowMediaPlayer.MediaInfo(300, 0) : null);
    }

    /** The camera: takes the picture given by {@link #foto}, and lets {@link #qr} reach its preview. */
    @Implements(Camera.class)
    public static class Camara extends ShadowCamera {
        /**
         * Static, so a photo queued by foto reaches whichever camera instance takes the next
         * picture.
         */
        static byte[] siguienteFoto;
        /**
         * Shared by all camera instances; qr reads it.
         */
        static Camara conVistaPrevia;

        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Reads and clears the queued photo, so a second picture without a new foto call is
            // empty.
            byte[] foto = siguienteFoto == null ? new byte[0] : siguienteFoto;
            siguienteFoto = null;
            // Callbacks fire in the order shutter, raw, jpeg, and the raw callback gets null data.
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, real);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(foto, real);
            }
        }

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            // The superclass call keeps the shadow's own record, so invokePreviewCallback can
            // reach the callback.
            super.setPreviewCallback(callback);
            if (callback != null) {
                conVistaPrevia = this;
            } else if (conVistaPrevia == this) {
                conVistaPrevia = null;
            }
        }

        @Implementation
        protected void release() {
            super.release();
            // A released camera no longer receives qr frames.
            if (conVistaPrevia == this) {
                conVistaPrevia = null;
            }
        }

        @Resetter
        public static void reset() {
            siguienteFoto = null;
            conVistaPrevia = null;
        }
    }
}
