/*
 * Records an employee's exit. The typed employee number is checked against a server, and when the
 * server answers "ok" an attendance row is written to the local database with the current date,
 * time and the stored client, location and coordinates. A button click checks the field, saves the
 * number to shared preferences and starts IdentTask. The task shows a spinner, queries the server
 * off the UI thread through existeUsuario, writes the row, and then shows a dialog that matches
 * the outcome. The static fields post, mContext and id carry state from the lifecycle callbacks
 * and the click into the task, so onCreateView and onActivityCreated must run before any click.
 */
package com.miveria.planner1Lite.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.FingerActivity;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.db.Ve360DB;
import com.miveria.planner1Lite.library.Httppostaux;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SalidaFragment extends Fragment {
    private static final String TAG = "SalidaFragment";

    /**
     * Set in onActivityCreated and used as the Context for preferences, dialogs, the database and
     * view lookup, so nothing below works before that callback has run.
     */
    private static FingerActivity mContext;
    static String horaPico = "";
    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;

    public static String idDevice;
    /**
     * Created in onCreateView; existeUsuario reaches it statically and depends on the view having
     * been created first.
     */
    static Httppostaux post;
    /**
     * Holds the number typed at the last click. The task reads it from here because onPreExecute
     * clears the text field before the background work starts.
     */
    static String id;

    @ViewInject(R.id.etPageId) static EditText etPageId;
    @ViewInject(R.id.btnIdent) Button btnIdent;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        post = new Httppostaux();
        Log.i( TAG, "onCreateView()" );
        View v = inflater.inflate(R.layout.fingerprint_salida_fragment  , container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast ties this fragment to a FingerActivity host, and init needs mContext to be set
        // before it runs.
        mContext = (FingerActivity) getActivity();
        init();
    }

    private void init() {
        // Views are looked up through the activity, not the inflated view, so the lookup depends
        // on the fragment layout already being attached when onActivityCreated runs.
        etPageId = (EditText) mContext.findViewById(R.id.etPageId);
        btnIdent = (Button) mContext.findViewById(R.id.btnIdent);
        btnIdent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnIdent_onClick(v);
            }

        });
    }

    public void btnIdent_onClick(View v) {
        id = etPageId.getText().toString();

        // getText().toString() yields a string rather than null, so emptiness is the real test;
        // input made only of spaces still passes and is sent to the server.
        if (id != null && !id.isEmpty()) {
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", mContext.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("idUsuarioIns", id);
            editor.commit();
            new IdentTask().execute(0);
        }else{
            Toast.makeText(mContext, "No. de empleado no puede ir vacio", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the id as form field "id" to URL_EX_USUARIO and returns the "existeUsuario" value of
     * the first object in the reply. A null or empty array gives "json_err". A JSONException, for
     * example when that field is absent, is caught and the result stays "". The method performs
     * network I/O and is called here only from doInBackground.
     */
    public static String existeUsuario(String id){
        String existeUss = "";
        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));

        Log.e("URL de Conexion:", URL_EX_USUARIO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);

        if (jdata!=null && jdata.length() > 0) {
            try {
                existeUss = jdata.getJSONObject(0).getString("existeUsuario");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);
        }else{
            Log.e("JSON  ", "ERROR" );
            existeUss = "json_err"; //Cuando recibimos Lista vacia
        }
        return existeUss;
    }

    public class IdentTask extends AsyncTask<Integer, Integer, String> {
        ProgressDialog mypDialog;
        /**
         * Built when the task is constructed on the UI thread; it is closed on both branches of
         * doInBackground and closed again after success in onPostExecute.
         */
        public Ve360DB asistenciaDB = new Ve360DB(mContext);

        String idCliente = "";
        String idUbicacion = "";
        String idLatitud = "";
        String idLongitud = "";

        protected String doInBackground(Integer... params) {
            Log.e("id - int a string", id.toString());
            Log.e("id Ubicacion E", idUbicacion);
            //Fecha - Tiempo
            Log.e("IDLAT IDLONG idUB", "Ceros");

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so adding 1 gives the calendar month; for example,
            // index 0 becomes 1.
            int mes = (c.get(Calendar.MONTH)+1);
            int dia = c.get(Calendar.DAY_OF_MONTH);
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minuto = c.get(Calendar.MINUTE);
            int segundo = c.get(Calendar.SECOND);

            String fecha = year+"-"+mes+"-"+dia;
            // Fields are not zero-padded, so 9 h 5 min 3 s becomes "9:5:3", and the date parts
            // likewise have no leading zeros.
            String tiempo = hora+":"+minuto+":"+segundo;
            Log.e("Tiempo", tiempo);
            Log.e("Fecha", fecha);

            //=====Recuperar idCliente desde Preferences
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", mContext.MODE_PRIVATE);

            // These reads replace the values loaded in onPreExecute, so the row uses the
            // preferences as they stand now; a missing key gives "0".
            idCliente = settings.getString("idCliente", "0");
            idUbicacion = settings.getString("idUbicacion", "0");

            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");
            horaPico = settings.getString("horaPico", "0");
            String s;
            // Any answer other than exactly "ok" writes nothing: "" and "json_err" (no readable
            // reply) end in "json_err", any other in "error".
            String existe = existeUsuario(id);
            if (existe.equals("ok")) { //Si existe ese usuario asi dado de alta
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("idUsuarioIns", id.toString());
                editor.commit();
                // Every exit row gets the literal "2" in this position, and selectRecords runs
                // after the insert and before the database is closed.
                asistenciaDB.createRecords( id, idCliente, idUbicacion, tiempo, fecha, "2", idLatitud, idLongitud);
                asistenciaDB.selectRecords();
                asistenciaDB.closeDB();
                s = "ok";
            }else{
                asistenciaDB.closeDB();
                s = (existe.equals("") || existe.equals("json_err")) ? "json_err" : "error";
            }
            return s;
        }

        protected void onPostExecute (String result) {
            super.onPostExecute(result);
            // Removing the non-cancelable spinner first keeps it from covering the result dialog.
            mypDialog.cancel();

            // doInBackground returns only "error", "json_err" or "ok".
            if(result.equals("error")) {
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese No. de Empleado.\n\n1. Escriba # de empleado existente.\n2. Presione 'Salida'.");
            }else if(result.equals("json_err")){
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "Algo esta mal.\n\n1. Favor de revisar conexión.");
            }else if(result.equals("ok")){//id existe en cliente
                // A failure to play the notification sound is caught and logged, so the success
                // dialog still appears.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("id - postexecute", id);
                HerramientasActivity.showSimpleDialog(mContext, "Asistencia.", "Salida Exitosa.");
                asistenciaDB.closeDB();
            }
        }

        protected void onPreExecute () {
            super.onPreExecute();
            String s ="Espere un momento.";
            SpannableString ss2=  new SpannableString(s);
            // Both spans cover the whole message: the text is 1.4 times normal size and black.
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0,ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);

            mypDialog = new ProgressDialog(mContext);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);

            mypDialog.setIndeterminate(false);
            mypDialog.setCancelable(false);
            if( mypDialog != null && mypDialog.isShowing() ){
                mypDialog.cancel();
            }else{
                mypDialog.show();
            }
            // Empties the field for the next employee; the number was already copied into the
            // static id at click time.
            etPageId.setText(null);
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", mContext.MODE_PRIVATE);

            idUbicacion = settings.getString("idUbicacion", "0");
            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");
            Log.e("Salida Lat", idLatitud);
            Log.e("Salida Long", idLongitud);
        }

        protected void onProgressUpdate (Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
