/*
 * Implements PBBiometryDatabase on SQLite, so the biometry library can store, look up, delete and
 * list templates by finger. initInstance creates a single instance, which getInstance hands out.
 * Each call opens the database through getReadableDatabase or getWritableDatabase. Rows are keyed
 * by the finger's user id and position, with the template type kept as the enum constant name and
 * the data as a blob.
 */
package com.miveria.planner1Lite.biometric;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnevan.android.mtk.api.bio.PBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's fingerprint template store for PBBiometry: one row per finger (user id and finger
 * position) in the SQLite database biometry.db.
 */
public class LocalDatabase extends SQLiteOpenHelper implements PBBiometryDatabase {

    private static final String DATABASE_NAME = "biometry.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "templates";

    /**
     * Null until initInstance runs; getInstance called earlier returns null.
     */
    private static LocalDatabase instance;

    private LocalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called by the Application at start; the database file is opened on first use.
     */
    public static void initInstance(Context context) {
        // Using the application context keeps the singleton from holding on to an activity.
        instance = new LocalDatabase(context.getApplicationContext());
    }

    public static LocalDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one template per finger: user 7 can have rows for
        // positions 1 and 2, but not two rows for position 1.
        db.execSQL("CREATE TABLE " + TABLE + " (user_id INTEGER NOT NULL, finger INTEGER NOT NULL, "
                + "type TEXT NOT NULL, data BLOB NOT NULL, PRIMARY KEY (user_id, finger))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A finger enrolled again replaces its template.
     */
    @Override
    public boolean insertTemplate(PBBiometryTemplate template, PBBiometryFinger finger) {
        ContentValues values = new ContentValues();
        values.put("user_id", finger.getUserId());
        values.put("finger", finger.getPosition());
        // Stored as the enum constant name and read back with valueOf in getTemplate, so renaming
        // a constant makes rows written earlier fail to load.
        values.put("type", template.getTemplateType().name());
        values.put("data", template.getData());
        // CONFLICT_REPLACE removes the old row with the same key before inserting. A return of -1
        // means the insert failed and becomes false.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    @Override
    public PBBiometryTemplate getTemplate(PBBiometryFinger finger) {
        // keyOf binds the arguments as strings, user_id first and finger second, matching the
        // placeholders.
        Cursor c = getReadableDatabase().rawQuery("SELECT type, data FROM " + TABLE
                + " WHERE user_id = ? AND finger = ?", keyOf(finger));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column 0 is type and column 1 is data, following the SELECT list.
            return new PBBiometryTemplate(c.getBlob(1),
                    PBBiometryTemplate.PBBiometryTemplateType.valueOf(c.getString(0)));
        } finally {
            // The finally block closes the cursor on the early null return too, and when valueOf
            // throws.
            c.close();
        }
    }

    @Override
    public boolean deleteTemplate(PBBiometryFinger finger) {
        // True only when a matching row existed and was removed.
        return getWritableDatabase().delete(TABLE, "user_id = ? AND finger = ?", keyOf(finger)) > 0;
    }

    @Override
    public boolean isTemplateEnrolled(PBBiometryFinger finger) {
        // Loads the full template just to test that a row exists.
        return getTemplate(finger) != null;
    }

    @Override
    public List<PBBiometryFinger> getEnrolledFingers() {
        List<PBBiometryFinger> fingers = new ArrayList<PBBiometryFinger>();
        // Sorted by user, then finger, for example (1,2), (1,5), (3,1).
        Cursor c = getReadableDatabase().rawQuery("SELECT user_id, finger FROM " + TABLE
                + " ORDER BY user_id, finger", null);
        try {
            while (c.moveToNext()) {
                fingers.add(new PBBiometryFinger(c.getInt(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return fingers;
    }

    private static String[] keyOf(PBBiometryFinger finger) {
        // The order must match the two placeholders, user first.
        return new String[] { String.valueOf(finger.getUserId()), String.valueOf(finger.getPosition()) };
    }
}
