/*
 * Application subclass that, as the process starts, initializes the LocalDatabase singleton before
 * any activity or other component runs.
 */
package com.miveria.planner1Lite.biometric;

import android.app.Application;
import android.content.Context;

public class PBBiometricsExample extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initSingletons(this);
    }

    public void initSingletons(Context ctx) {
        LocalDatabase.initInstance(this);
    }
}
