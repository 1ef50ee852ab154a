/*
 * Creates fingerprint.db with a Fingerprint table holding page number, name, features and creation
 * time, keyed by page.
 */
package com.miveria.planner1Lite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Guarda en la tabla Fingerprint las plantillas de huella que hay en el lector, una por página
 * (pageId), con el nombre del empleado.
 */
public class DBSDHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fingerprint.db";
    private static final int DATABASE_VERSION = 1;
    // TABLAS
    private static final String DATABASE_CREATE = "create table Fingerprint (pageId integer primary key, " +
            "name text, features text, createTime text);";

    public DBSDHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pageId as INTEGER PRIMARY KEY aliases SQLite's rowid, so each page number appears at
        // most once.
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table with all its rows and builds it again empty.
        db.execSQL("DROP TABLE IF EXISTS Fingerprint");
        onCreate(db);
    }
}
