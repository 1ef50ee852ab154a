/*
 * SQLite open helper for the single pAsistencia attendance table at schema version 1. onCreate
 * builds the table. An upgrade drops and rebuilds it, so every stored row is lost whenever
 * DATABASE_VERSION is raised.
 */
package com.miveria.planner1Lite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AsistenciaDatabaseHelper extends SQLiteOpenHelper {
    private static final String DBPATH = "handset/DB";
    private static final String DATABASE_NAME = "planner1Lite.db";
    /**
     * The constructor passes only DATABASE_NAME to the base class, so the database opens in the
     * app's default database directory, not at this external-storage path.
     */
    static String dbpath = Environment.getExternalStorageDirectory()+ File.separator + DBPATH + File.separator + DATABASE_NAME;
    private static final int DATABASE_VERSION = 1;
    // TABLAS
    private static final String DATABASE_CREATE="create table pAsistencia (id integer primary key, " +
            "id_usuario text, id_cliente text, id_ubicacion text, hora_huella text, fecha_huella text, " +
            "status_asistencia text, lat_asistencia text, lng_asistencia text);";
    private static final String TAG = "ASISDBHelper";

    public AsistenciaDatabaseHelper(Context context) {
        // acepta un contexto, el nombre de la BD, un factory de CURSOR,
        // y un numero de versión como parametros
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "DBNOMBRE:"+DATABASE_NAME);
        // Logs the resolved file path, which shows where the database actually lives on the
        // device.
        Log.e("DB DIR", context.getDatabasePath(DATABASE_NAME).getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(AsistenciaDatabaseHelper.class.getName(),"Upgrading database from version " + oldVersion
            + " to " + newVersion + ", which will destroy all old data");
        // Dropping first lets onCreate run its plain CREATE TABLE without hitting a table-exists
        // error.
        db.execSQL("DROP TABLE IF EXISTS pAsistencia");
        onCreate(db);
    }

}
