/*
 * Stores attendance punches in the local pAsistencia table and uploads them to a server. The
 * constructor opens one writable database through AsistenciaDatabaseHelper, and every instance
 * method uses it until closeDB. subirAsistencias reads all rows and posts each one through
 * insertar_asistencia_sin with the shared Httppostaux. It deletes a row only when the server
 * answers 1, so rejected or failed rows stay for a later sync. The select and delete methods
 * return their open query cursors, which the caller has to close.
 */
package com.miveria.planner1Lite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.library.Httppostaux;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ve360DB {
    // ASISTENCIA
    public static final String ASIS_ID = "id";
    /**
     * These names must match the CREATE TABLE in AsistenciaDatabaseHelper, since every insert and
     * query here builds on them.
     */
    public static final String ASIS_ID_USUARIO = "id_usuario";
    public static final String ASIS_ID_CLIENTE = "id_cliente";
    public static final String ASIS_ID_UBICACION = "id_ubicacion";
    public static final String ASIS_HORA_HUELLA = "hora_huella";
    public static final String ASIS_FECHA_HUELLA = "fecha_huella";
    public static final String ASIS_ST_ASISTENCIA = "status_asistencia";
    public static final String ASIS_LAT = "lat_asistencia";
    public static final String ASIS_LNG = "lng_asistencia";
    public static final String ASIS_TABLE="pAsistencia";
    // BBDD
    private AsistenciaDatabaseHelper dbHelper;
    /**
     * Opened once in the constructor. Every instance method needs it open, so none of them can run
     * after closeDB.
     */
    private SQLiteDatabase database = null;

    /**
     * Copied from EntradaVE once, when this class loads.
     */
    static String URL_INSERTA_ASISTENCIA_FRIENDLY=EntradaVE.URL_INSERTA_ASISTENCIA_FRIENDLY;
    /**
     * Static so that the static insertar_asistencia_sin can use it. One instance is shared by
     * every caller.
     */
    static Httppostaux post = new Httppostaux();

    public Ve360DB(Context context){
            dbHelper = new AsistenciaDatabaseHelper(context);
            // On first use, getWritableDatabase runs the helper's onCreate, which creates
            // pAsistencia.
            database = dbHelper.getWritableDatabase();
            Log.e("Ruta BD", database.getPath());
    }

    // CREA ASISTENCIA
    public long createRecords(String id_usuario, String id_cliente, String id_ubicacion, String hora_huella,
                              String fecha_huella, String status_asistencia, String lat_asistencia, String lng_asistencia){
        ContentValues values = new ContentValues();
        values.put(ASIS_ID_USUARIO, id_usuario);
        values.put(ASIS_ID_CLIENTE, id_cliente);
        values.put(ASIS_ID_UBICACION, id_ubicacion);
        values.put(ASIS_HORA_HUELLA, hora_huella);
        values.put(ASIS_FECHA_HUELLA, fecha_huella);
        values.put(ASIS_ST_ASISTENCIA, status_asistencia);
        values.put(ASIS_LAT, lat_asistencia);
        values.put(ASIS_LNG, lng_asistencia);
        // id is left out so SQLite assigns it. Returns the new row id, or -1 if the insert fails.
        return database.insert(ASIS_TABLE, null, values);
    }

    //SELECCIONA TODAS LAS ASISTENCIAS
    public Cursor selectRecords() {
        String[] cols = new String[] {ASIS_ID, ASIS_ID_USUARIO, ASIS_ID_CLIENTE, ASIS_ID_UBICACION,
                ASIS_HORA_HUELLA, ASIS_FECHA_HUELLA, ASIS_ST_ASISTENCIA, ASIS_LAT, ASIS_LNG};
        // Distinct query over all columns, including the unique id, so every row comes back. The
        // loop only logs. The returned cursor sits past the last row, so the caller must
        // reposition it before reading.
        Cursor mCursor = database.query(true, ASIS_TABLE,cols,null
                , null, null, null, null, null);
        if (mCursor != null) {
            if(mCursor.moveToFirst()){
                do{
                    Log.e("ID", mCursor.getString(0));
                    Log.e("ID_US", mCursor.getString(1));
                    Log.e("ID_CLIENT", mCursor.getString(2));
                    Log.e("ID_UB", mCursor.getString(3));
                    Log.e("HORA", mCursor.getString(4));
                    Log.e("FECHA", mCursor.getString(5));
                    Log.e("ESTATUS", mCursor.getString(6));
                    Log.e("LAT", mCursor.getString(7));
                    Log.e("LNG", mCursor.getString(8));
                }while(mCursor.moveToNext());
            }
        }
        return mCursor;
    }

    //CUENTA CUANTAS ASISTENCIAS HAY
    public int getProfilesCount() {
        // Counts by loading every row and reading the cursor's row count. This cursor is closed
        // here, unlike the ones other methods return.
        String countQuery = "SELECT  * FROM pAsistencia";
        Cursor cursor = database.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    // SINCRONIZA LOS REGISTROS Y BORRA LOS ACEPTADOS POR EL SERVIDOR
    public Cursor subirAsistencias() {
        String[] cols = new String[] {ASIS_ID, ASIS_ID_USUARIO, ASIS_ID_CLIENTE, ASIS_ID_UBICACION,
                ASIS_HORA_HUELLA, ASIS_FECHA_HUELLA, ASIS_ST_ASISTENCIA, ASIS_LAT, ASIS_LNG};
        Cursor mCursor = database.query(true, ASIS_TABLE,cols,null
                , null, null, null, null, null);
        if (mCursor != null) {
            if(mCursor.moveToFirst()){
                do{
                    Log.e(mCursor.getString(0)+" - SID", mCursor.getString(0));
                    Log.e(mCursor.getString(0)+" - SID_US", mCursor.getString(1));
                    Log.e(mCursor.getString(0)+" - SID_CLIENT", mCursor.getString(2));
                    Log.e(mCursor.getString(0)+" - SID_UB", mCursor.getString(3));
                    Log.e(mCursor.getString(0)+" - SHORA", mCursor.getString(4));
                    Log.e(mCursor.getString(0)+" - SFECHA", mCursor.getString(5));
                    Log.e(mCursor.getString(0)+" - SESTATUS", mCursor.getString(6));
                    Log.e(mCursor.getString(0)+" - SLAT", mCursor.getString(7));
                    Log.e(mCursor.getString(0)+" - SLNG", mCursor.getString(8));
                    // Sends columns 1 to 8 in table order. The local id at column 0 stays on the
                    // device.
                    int statusAsistencia = insertar_asistencia_sin(mCursor.getString(1), mCursor.getString(2),
                            mCursor.getString(3), mCursor.getString(4), mCursor.getString(5),
                            mCursor.getString(6), mCursor.getString(7), mCursor.getString(8));
                    Log.e("DB statusAsistencia", String.valueOf(statusAsistencia));
                    // Only 1 counts as accepted. Any other result, such as 3 for a network or
                    // parse failure, keeps the row for the next call.
                    if(statusAsistencia==1){
                        Log.e("Registro borrado", mCursor.getString(0));
                        // deleteRecord runs its own query and returns a new cursor, which is
                        // closed at once because only the delete matters here.
                        deleteRecord(mCursor.getString(0)).close();
                    }
                }while(mCursor.moveToNext());
            }
        }
        return mCursor;
    }

    //BORRA TODOS LOS REGISTROS
    public Cursor deleteRecords(){
        String[] cols = new String[] {ASIS_ID, ASIS_ID_USUARIO, ASIS_ID_CLIENTE, ASIS_ID_UBICACION,
                ASIS_HORA_HUELLA, ASIS_FECHA_HUELLA, ASIS_ST_ASISTENCIA, ASIS_LAT, ASIS_LNG};
        // Deletes one row per id read. On an empty table nothing is deleted and an empty cursor is
        // returned.
        Cursor mCursor = database.query(true, ASIS_TABLE,cols,null
                , null, null, null, null, null);
        if (mCursor != null) {
            if(mCursor.moveToFirst()){
                do{
                    // The id comes from the integer key column, so it goes into the where clause
                    // as a bare number, for example "id=7".
                    database.delete(ASIS_TABLE, ASIS_ID + "=" + mCursor.getString(0), null);
                }while(mCursor.moveToNext());
            }
        }
        return mCursor;
    }

    // BORRA UN REGISTRO
    public Cursor deleteRecord(String id){
        String[] cols = new String[] {ASIS_ID, ASIS_ID_USUARIO, ASIS_ID_CLIENTE, ASIS_ID_UBICACION,
                ASIS_HORA_HUELLA, ASIS_FECHA_HUELLA, ASIS_ST_ASISTENCIA, ASIS_LAT, ASIS_LNG};
        // Scans every row and compares ids as strings. For example, "7" deletes the row with id 7,
        // and an id not in the table deletes nothing.
        Cursor mCursor = database.query(true, ASIS_TABLE,cols,null
                , null, null, null, null, null);
        if (mCursor != null) {
            if(mCursor.moveToFirst()){
                do{
                    // A null id never equals a stored id, so nothing is deleted.
                    if(mCursor.getString(0).equals(id)) {
                        database.delete(ASIS_TABLE, ASIS_ID + "=" + mCursor.getString(0), null);
                    }
                }while(mCursor.moveToNext());
            }
        }
        return mCursor;
    }

    // CLOSE DB
    public void closeDB(){
        // Closes the shared connection, which leaves this instance unusable.
        database.close();
        Log.e("CLOSE DB","Ve360");
    }

    //INSERTAR ASISTENCIA
    public static Integer insertar_asistencia_sin(String idUsuario, String idCliente, String idUbicacion, String tiempo, String fecha,
                                                  String status, String idLatitud, String idLongitud){
        // 2 is only a starting value: every path replaces it with the server's code or with 3.
        Integer statusAsistencia=2;
        Log.e("idUsuario", idUsuario);
        Log.e("idCliente", idCliente);
        Log.e("idUbicacion", idUbicacion);
        Log.e("tiempo", tiempo);
        Log.e("fecha", fecha);
        Log.e("status", status);
        Log.e("idLatitud", idLatitud);
        Log.e("idLongitud", idLongitud);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idUsuario", idUsuario));
        nameValuePairs.add(new BasicNameValuePair("idCliente", idCliente));
        nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
        nameValuePairs.add(new BasicNameValuePair("tiempo", tiempo));
        nameValuePairs.add(new BasicNameValuePair("fecha", fecha));
        nameValuePairs.add(new BasicNameValuePair("status", status));
        nameValuePairs.add(new BasicNameValuePair("idLatitud", idLatitud));
        nameValuePairs.add(new BasicNameValuePair("idLongitud", idLongitud));
        // Posts the eight fields as form name/value pairs. The server must reply with a JSON array
        // whose first object has an integer inserAsistenciaSin.
        JSONArray jdata=post.getserverdata(nameValuePairs, URL_INSERTA_ASISTENCIA_FRIENDLY);
        Log.e("URL de Conexion:",URL_INSERTA_ASISTENCIA_FRIENDLY);
        //Si lo que nos regresa no es null seguimos
        if (jdata!=null && jdata.length() > 0){
            JSONObject json_data; //creamos un objeto JSON
            try {
                json_data = jdata.getJSONObject(0); //recuperamos los datos que nos envia el servidor
                // getInt throws JSONException when the key is missing or not numeric, which sends
                // control to the catch and gives 3.
                statusAsistencia = json_data.getInt("inserAsistenciaSin");
                Log.e("Try inserAsistenciaS",String.valueOf(statusAsistencia));
            } catch (JSONException e) {statusAsistencia=3;
                Log.e("Catch inserAsistenciaS",String.valueOf(statusAsistencia));
                e.printStackTrace();
            }
        }else{ //Si no se recibe ningun JSON se marca como error
            Log.e("JSON","ERROR");
            // A null reply and an empty array both count as no answer and give 3.
            statusAsistencia=3;
            Log.e("Status AsistenciaElse",String.valueOf(statusAsistencia));
        }
        return statusAsistencia;
    }
}
