/*
 * Helpers the test host calls between driver steps. servicios drains the start requests
 * Robolectric recorded on the application and runs each one through a ServiceController kept in a
 * static map. arranque and pestana both end by idling the main looper, so receivers and tab work
 * finish before the caller looks at the screen. pendientes opens planner1Lite.db read-only and
 * copies every pAsistencia row into maps from column name to text.
 */
package com.miveria.planner1Lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the host does for a run beyond the User driver: starts the services the app asked for
 * (Robolectric only records startService), delivers BOOT_COMPLETED, switches a screen's tab
 * (Robolectric's ShadowTabHost keeps tabs without indicator views, so there is nothing to tap),
 * and reads the app's local attendance table.
 */
public final class Anfitrion {

    /**
     * Keyed by service class and never cleared here, so every later start of a class reaches the
     * same controller and service object.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> servicios = new HashMap<>();

    private Anfitrion() {
    }

    /** Starts each service the app asked for since the last call, or delivers the start to it again. */
    @SuppressWarnings("unchecked")
    public static void servicios() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each recorded intent as it returns it, so a second call
        // right after finds nothing.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The intent must name its component class; an unknown class name throws
                // IllegalStateException.
                Class<? extends Service> clase = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> servicio = servicios.get(clase);
                if (servicio == null) {
                    // create() runs onCreate only the first time this class is started.
                    servicio = Robolectric.buildService(clase, intent).create();
                    servicios.put(clase, servicio);
                }
                System.out.println("(starts service " + clase.getSimpleName() + ")");
                // Every delivery uses flags 0 and start id 1, so onStartCommand always sees the
                // same id.
                servicio.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device finished booting: BOOT_COMPLETED to the app's receivers. */
    public static void arranque() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper; idling runs the receivers before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user touches the tab with this tag ("entrada", "salida") of the screen's tab host. */
    public static void pestana(Activity pantalla, String tag) {
        ((TabHost) pantalla.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets work posted by the tab change finish before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows of the app's local table pAsistencia (attendance not yet uploaded). */
    public static List<Map<String, String>> pendientes() {
        List<Map<String, String>> filas = new ArrayList<>();
        File archivo = RuntimeEnvironment.getApplication().getDatabasePath("planner1Lite.db");
        // No file means the app never created its database, which reads as no pending rows; a
        // read-only open of a missing file would fail.
        if (!archivo.exists()) {
            return filas;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(archivo.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM pAsistencia ORDER BY id", null)) {
            while (c.moveToNext()) {
                // LinkedHashMap keeps columns in table order. getString returns every column as
                // text, or null for SQL NULL.
                Map<String, String> fila = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    fila.put(c.getColumnName(i), c.getString(i));
                }
                filas.add(fila);
            }
        } finally {
            // Closes the database after try-with-resources has closed the cursor.
            db.close();
        }
        return filas;
    }
}
