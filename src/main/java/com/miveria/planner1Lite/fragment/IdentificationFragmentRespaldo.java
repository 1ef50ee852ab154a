/*
 * Records an employee's entry attendance. The user types an employee number, and the click handler
 * saves it to the "PREFERENCES" shared preferences and starts an IdentTask. The task shows a
 * spinner, then on a background thread asks the server through existeUsuario whether the number
 * exists, and only on an "ok" answer writes a local record through Ve360DB. onPostExecute closes
 * the spinner and shows either an alert or a success dialog with a notification sound. State is
 * shared through static fields, so onCreateView must create post and onActivityCreated must set
 * mContext before any click.
 */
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

public class IdentificationFragmentRespaldo extends Fragment
{
	/**
	 * Static, so the running task can clear it; init assigns it with findViewById on the host
	 * activity.
	 */
	@ViewInject(R.id.etPageId) static EditText etPageId;
    @ViewInject(R.id.btnIdent) Button btnIdent;
    /**
     * Employee number from the latest click, read later by the task's background thread after
     * onPreExecute has already cleared the text field.
     */
    static String id;
    public static String idDevice ;
    static String horaPico = "";

    private static final String TAG = "IdentificationFragment";

    /**
     * Set in onActivityCreated; the task uses it for preferences, the database and dialogs.
     */
    private static FingerActivity mContext;

    /**
     * Created in onCreateView; existeUsuario would fail on null if called before any fragment view
     * was created.
     */
    static Httppostaux post;

    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		post = new Httppostaux();
        Log.i(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.fingerprint_identification_fragment, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a FingerActivity or this cast throws ClassCastException.
		mContext = (FingerActivity) getActivity();
		
		init();
	}
	
	private void init()
	{

		// Looks the views up in the activity's hierarchy, which works because onActivityCreated
		// runs after onCreateView has inflated the layout.
		etPageId = (EditText)mContext.findViewById(R.id.etPageId);
		
		btnIdent = (Button) mContext.findViewById(R.id.btnIdent);
		btnIdent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnIdent_onClick(v);
            }

        });
	}
	
	public void btnIdent_onClick(View v) 
	{
		// The text is captured here because onPreExecute empties the field before doInBackground
		// reads id.
		id = etPageId.getText().toString();
		
		// An empty entry only shows a toast and starts no task.
		if (id != null && !id.isEmpty())
		{

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Saved before the server check, so the preference holds the number even when the
            // check later fails.
            editor.putString("idUsuarioIns", id );
            editor.commit();

            IdentTask task = new IdentTask();
            task.execute(0);

        }
		else
		{
            Toast.makeText(mContext, "No. de empleado no puede ir vacio", Toast.LENGTH_SHORT).show();
        }


	}

    /**
     * Posts the number as parameter "id" and returns the "existeUsuario" string of the first array
     * element. It returns "json_err" when the response is null or empty, and "" when that element
     * cannot be read. It makes a network call, so it is called from doInBackground.
     */
    public static String existeUsuario (String id){

        String existeUss = "";
        ArrayList<NameValuePair> nameValuePairs;
        JSONArray jdata;
        Log.e("id ex_usuario", id);
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_EX_USUARIO);
        jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);
        if (jdata != null && jdata.length() > 0) {
            JSONObject json_data;
            try {

                json_data = jdata.getJSONObject(0);
                existeUss = json_data.getString("existeUsuario");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);
        } else {
            Log.e("JSON  ", "ERROR");
            existeUss = "json_err";
        }


        return existeUss;
    }

    public class IdentTask extends AsyncTask<Integer, Integer, String> {
        ProgressDialog mypDialog;
        /**
         * Built with mContext when the task is created; doInBackground closes it on both branches.
         */
        public Ve360DB asistenciaDB = new Ve360DB(mContext);
        String idCliente = "";
        String idUbicacion = "";
        String idLatitud = "";
        String idLongitud = "";

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String myString = "Espere un momento.";
            SpannableString ss2=  new SpannableString(myString);
            // Both spans cover the whole message, making it 1.4 times the normal size and black.
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0,ss2.length(), 0); // set size
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);
            // set color
            mypDialog = new ProgressDialog(mContext);
            // set your progressdialog message
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);
            mypDialog.setIndeterminate(false);
            mypDialog.setCancelable(false);
            // show it
            if (mypDialog != null && mypDialog.isShowing()) {
                mypDialog.cancel();
            } else {
                mypDialog.show();

            }
            etPageId.setText(null);
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES",Context.MODE_PRIVATE);
            // These values are only logged here; doInBackground reads them again before using
            // them.
            idUbicacion = settings.getString("idUbicacion","0");
            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");
            Log.e("Iden Lat", idLatitud);
            Log.e("Iden Long", idLongitud);

        }

        @Override
        protected String doInBackground(Integer... params)
        {
            String exec = "error";
            Log.e("id - int a string", id.toString());
            Log.e("id Ubicacion E",idUbicacion);
            Log.e("IDLAT IDLONG idUB", "Ceros");

            Calendar c = Calendar.getInstance();
            int seconds = c.get(Calendar.SECOND);
            int minutes = c.get(Calendar.MINUTE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so 1 is added to get the calendar month.
            int mes = c.get(Calendar.MONTH)+1;
            int dia = c.get(Calendar.DAY_OF_MONTH);
            // Parts are not zero-padded, so hour 9, minute 5 and second 7 give "9:5:7".
            String fecha = year+"-"+mes+"-"+dia;
            String tiempo = hour+":"+minutes+":"+seconds;
            Log.e("Tiempo", tiempo);
            Log.e("Fecha", fecha);
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES",Context.MODE_PRIVATE);
            idCliente = settings.getString("idCliente","0");
            idUbicacion = settings.getString("idUbicacion", "0");
            idLatitud = settings.getString("idLatitud","0");
            idLongitud = settings.getString("idLongitud", "0");
            horaPico = settings.getString("horaPico", "0");
            Log.e("id Ingresado", id);
            // Any answer other than "ok", including "json_err" or "", leads to the error branch.
            if(existeUsuario(id).equals("ok")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("idUsuarioIns", id.toString());
                editor.commit();
                // The record joins the number with client, location, time, date, the flag "1" and
                // coordinates. Missing preferences fall back to "0".
                asistenciaDB.createRecords(id, idCliente, idUbicacion, tiempo, fecha, "1", idLatitud, idLongitud);
                asistenciaDB.selectRecords();
                asistenciaDB.closeDB();
                exec = "ok";

            }
            else{
                asistenciaDB.closeDB();
                exec = "error";
            }

            return exec;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            mypDialog.cancel();
            // exec is only ever "ok" or "error", so these two branches cover every result.
            if(result.equals("error")){
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese No. de Empleado.\n\n" +
                        "1. Escriba # de empleado existente.\n2. Presione 'Entrada'.");
            }
            else if (result.equals("ok")){

                try {
                    // Wrapped in try because playing the default notification sound can fail, for
                    // example when getRingtone returns null. A failure here only prints a stack
                    // trace and still lets the success dialog appear.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                    r.play();
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                Log.e("id - postexecute", id);
                HerramientasActivity.showSimpleDialog(mContext, "Asistencia.", "Entrada Exitosa.");
                asistenciaDB.closeDB();

            }

        }
    }
}
