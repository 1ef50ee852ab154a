/*
 * Stateless static helpers: two alert dialogs that differ in button text and cancelability, a
 * bitmap scaler that keeps the aspect ratio, and a network-state lookup that accepts a missing
 * network type.
 */
package com.miveria.planner1Lite;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Dialogs, image and network helpers shared by the screens.
 */
public class HerramientasActivity {

    /**
     * Shows a dialog with a title, a message and an OK button that closes it.
     */
    public static void showSimpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }

    /**
     * Shows the result of a fingerprint download, closed with "Entendido".
     */
    public static void showDialogDescarga(Context context, String title, String message) {
        // setCancelable(false) means back or an outside tap cannot dismiss it; only "Entendido"
        // closes it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Entendido", null)
                .show();
    }

    /**
     * Scales the image so that its longer side is maxSize pixels, keeping its proportions.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: 800x600 with maxSize 400 gives a ratio of 1.333, so width 400 and height 300;
        // 600x800 gives a ratio of 0.75, so height 400 and width 300.
        float bitmapRatio = (float) width / (float) height;
        // A square image (ratio exactly 1) takes the else branch and comes out maxSize on both
        // sides. Images smaller than maxSize are scaled up.
        if (bitmapRatio > 1) {
            width = maxSize;
            // The int cast truncates the fractional pixel.
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * The state of a network type, such as ConnectivityManager.TYPE_MOBILE. A type the device
     * lacks (no info for it, e.g. no mobile radio on a Wi-Fi-only tablet) counts as disconnected.
     */
    public static NetworkInfo.State estadoRed(ConnectivityManager connec, int tipo) {
        NetworkInfo info = connec.getNetworkInfo(tipo);
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }
}
