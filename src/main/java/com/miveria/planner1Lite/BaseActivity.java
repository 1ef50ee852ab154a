/*
 * Base activity that shares two helpers with its subclasses: formatting a timestamp with a
 * pattern, and starting another screen.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the QR screens: date formatting and screen navigation.
 */
public class BaseActivity extends Activity {

    /**
     * Locale.US keeps digits and month names the same whatever the device locale is. Creating a
     * SimpleDateFormat on each call means no instance of that non-thread-safe class is shared.
     */
    public String getDateFormat(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    public void gotoActivity(Intent intent) {
        startActivity(intent);
    }
}
