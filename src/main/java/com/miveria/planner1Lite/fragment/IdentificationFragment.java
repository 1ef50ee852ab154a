package com.miveria.planner1Lite.fragment;

import android.app.ProgressDialog;
import android.content.Context;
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
import org.json.JSONObject;

/**
 * Check-in screen. The typed employee number is checked on the server and, if it exists, an
 * attendance record is written to the local Ve360DB.
 */
public class IdentificationFragment extends Fragment{

    private static final String TAG = "IdentificationFragment";
    private static FingerActivity mContext;

    @ViewInject(R.id.etPageId) static EditText etPageId;
    @ViewInject(R.id.btnIdent) Button btnIdent;

    static String id;

    static Httppostaux post;

    static String horaPico= "";
    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;


    public static String idDevice;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the shared static client that existeUsuario uses. This must happen before IdentTask
        // runs.
        post = new Httppostaux();


        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fingerprint_identification_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before init(), which uses it to find the views.
        mContext = (FingerActivity) getActivity();
        init();
    }


    private void init() {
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
        // Copied into the static id before the task starts, because IdentTask.onPreExecute clears
        // the text field. The text is not trimmed, so surrounding spaces are sent as typed.
        id = etPageId.getText().toString();

        if(id != null && !id.isEmpty()) {

            //crear el objeto sharedpreferences y declarar el editor
            SharedPreferences settings= mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            // The id is saved under "idUsuarioIns" here whether or not the server knows it.
            // doInBackground saves it again only when the answer is "ok".
            SharedPreferences.Editor editor = settings.edit();
            //poner los valores obtenidos

            editor.putString("idUsuarioIns", etPageId.getText().toString());

            //mandar a guardar los datos
            editor.commit();

            // doInBackground ignores the 0 passed here.
            new IdentTask().execute(0);

        }else{
            Toast.makeText(mContext, "No. de empleado no puede ir vacio", Toast.LENGTH_SHORT).show();
        }
    }

    //    consulta en el servidor si existe el usuario con ese id
    public static String existeUsuario(String id){
        String existeUss = "";

        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs=new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id",id));

        Log.e("URL de Conexion:", URL_EX_USUARIO);

        JSONArray jdata=post.getserverdata(nameValuePairs, URL_EX_USUARIO);

        if(jdata!=null && jdata.length() > 0){

            JSONObject json_data;
            try {
                json_data = jdata.getJSONObject(0);

                existeUss = json_data.getString("existeUsuario");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);

        }else {
            Log.e("JSON  ", "ERROR");
            existeUss="json_err";

        }

        return existeUss;
    }

    //APARTADO DE ENTRADA SUPERVISOR

    //AsyncTask es la clase encargada de que un proceso se realice, en este caso en segundo plano
    public class IdentTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Each press creates its own task and so its own DB helper. Both branches of
         * doInBackground close it.
         */
        public Ve360DB asistenciaDB = new Ve360DB(mContext);
        ProgressDialog mypDialog;


        String idCliente = "";
        String idUbicacion = "";
        String idLatitud = "";
        String idLongitud = "";

        @Override
        protected String doInBackground(Integer... params) {
            Log.e("id - int a string", id.toString());
            Log.e("id Ubicacion E", idUbicacion);
            // Any answer other than "ok" leaves this as "error", except "" and "json_err" (no
            // readable reply), which become "json_err" and show the connection dialog.
            String result = "error";
            Log.e("IDLAT IDLONG idUB", "Ceros");

            Calendar c = Calendar.getInstance();//obtener fecha actual
            int year = c.get(Calendar.YEAR); //obtener el año
            // Calendar.MONTH is zero-based, hence the +1. No part is zero-padded: month 3 and day
            // 5 give "-3-5", and 9:05:07 gives "9:5:7".
            int mes = c.get(Calendar.MONTH) + 1; //obtener el mes
            int dia = c.get(Calendar.DAY_OF_MONTH); //obtener el dia
            int hora = c.get(Calendar.HOUR_OF_DAY); //obtener la hora
            int minuto = c.get(Calendar.MINUTE); //obtener los minutos
            int segundo = c.get(Calendar.SECOND); //obtener los segundos

            String fecha = year + "-" + mes + "-" + dia;
            String tiempo = hora + ":" + minuto + ":" + segundo;
            String asistencia = "1";

            Log.e("Tiempo", tiempo);
            Log.e("Fecha", fecha);


            //constructor de la funcionalidad de preferecnes para mantener los datos
            //parametros, nombre del objeto y que tipo de permiso tendra (MODE_PRIVATE: solo la app puede usar este objeto)
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

//            traemos los valores de los tags idCliente, idUbicacion, idLatitud e idLongitud, sino hay ningun valor, tendra un 0

            idCliente = settings.getString("idCliente", "0");
            // These reads overwrite the values read in onPreExecute. "0" is returned for any key
            // that was never saved.
            idUbicacion = settings.getString("idUbicacion", "0");

            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");


            Log.e("id Ingresado", id);
            String existe = IdentificationFragment.existeUsuario(id);
            if(existe.equals("ok")){
                SharedPreferences.Editor editor = settings.edit();
                //poner los valores obtenidos

                editor.putString("idUsuarioIns", id.toString());

                //mandar a guardar los datos
                editor.commit();

                // The record is written only after the server confirms the id. "1" is the
                // attendance value stored with it.
                asistenciaDB.createRecords(id, idCliente, idUbicacion, tiempo, fecha, asistencia, idLatitud, idLongitud);
                asistenciaDB.selectRecords();//generamos un select a todos los registros
                asistenciaDB.closeDB();

                result = "ok";

            }else{
                if (existe.equals("") || existe.equals("json_err")) result = "json_err";
                asistenciaDB.closeDB();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog was created in onPreExecute, which always runs before this on the UI
            // thread.
            mypDialog.cancel();
            //mostramos la alerta que se ingreso la asistencia generada

            if(result.equals("error")){
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese No. de Empleado." +
                        "\n\n1. Escriba # de empleado existente." +
                        "\n2. Presione 'Entrada'.");
            }else if(result.equals("json_err")){
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "Algo esta mal.\n\n1. Favor de revisar conexión.");
            }else if(result.equals("ok")){
                // A failure to play the sound is only logged, so the success dialog still appears.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("id - postexecute", id);
                HerramientasActivity.showSimpleDialog(mContext, "Asistencia.", "Entrada Exitosa.");
                asistenciaDB.closeDB();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String s = "Espere un momento.";

            // modificamos el tipo de tamaño y color al Mensaje
            final SpannableString ss2 = new SpannableString(s);
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);


            mypDialog = new ProgressDialog(mContext);
            //configuracion al progressdialog
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);
            mypDialog.setIndeterminate(false);
            // Not cancelable, so the user has to wait until the task finishes.
            mypDialog.setCancelable(false);
            //mostramos el dialog
            if (mypDialog != null && mypDialog.isShowing()) {
                mypDialog.cancel();
            } else {
                mypDialog.show();
            }

            //reseteamos el textfield del no. de empleado al inicio del asynctask
            etPageId.setText(null);
            //constructor de la funcionalidad de preferecnes para mantener los datos
            //parametros, nombre del objeto y que tipo de permiso tendra (MODE_PRIVATE: solo la app puede usar este objeto)
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            //            traemos los valores de los tags idUbicacion, idLatitud e idLongitud, sino hay ningun valor, tendra un 0
            idUbicacion = settings.getString("idUbicacion", "0");
            // These values are only logged here. doInBackground reads the same keys again before
            // using them.
            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");
            Log.e("Iden Lat", idLatitud);
            Log.e("Iden Long", idLongitud);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

}
