/*
 * Polls a barcode text field every half second and, once a scanned code has settled, checks it
 * against two remote lookups and stores a local record through Ve360DB. The runnable built in init
 * reads the field, and when the text is non-empty and unchanged since the previous tick it starts
 * an IdentTask. The task clears the field and maps the code to an id with existeAlias. It confirms
 * that id with existeUsuario, and only on "ok" writes a record of type "1" with the stored client,
 * location and coordinates. It then plays a sound and shows a toast. The static activity, field
 * and HTTP helper are shared with the static lookups running on the task's background thread, so
 * onCreateView must run before any lookup.
 */
package com.miveria.planner1Lite.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miveria.planner1Lite.CodigoBarrasActivity;
import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.db.Ve360DB;
import com.miveria.planner1Lite.library.Httppostaux;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class CodigoBarrasIdentificationFragment extends Fragment {

	/**
	 * Static and set in onActivityCreated, so the lookups and the inner task always see the most
	 * recently created host activity.
	 */
	private static CodigoBarrasActivity mContext;
	private static final String TAG = "IdentificationFragment";

	@ViewInject(R.id.etPageId)
	static EditText etPageId;

	/**
	 * Created in onCreateView; existeUsuario and existeAlias dereference it, so calling them
	 * before a view exists throws a NullPointerException.
	 */
	static Httppostaux post;
	/**
	 * Overwritten by every task from the "horaPico" preference.
	 */
	static String horaPico ="";
	static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
	static String URL_EX_ALIAS = EntradaVE.URL_EX_ALIAS;
	public static String idDevice;
	private Handler handler;
	private Runnable runnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		post = new Httppostaux();
		Log.i(TAG, "onCreateView()");

		return inflater.inflate(R.layout.codigobarras_identification_fragment,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be a CodigoBarrasActivity; any other host throws
		// ClassCastException here.
		mContext = (CodigoBarrasActivity) getActivity();
		init();
	}

	private void init() {

		// Looked up through the activity, which works here because onActivityCreated runs after
		// this fragment's layout is attached.
		etPageId = (EditText) mContext.findViewById(R.id.etPageId);
		etPageId.requestFocus();
		handler = new Handler();
		
		// Revisa periodicamente el campo y registra el codigo leido
		runnable = new Runnable() {
			// Text seen on the previous tick. For example, ticks reading "12", "1234", "1234"
			// start one task, on the third tick only.
			String previo = "";
			public void run() {
				String alias = etPageId.getText().toString(); 
					// A code is looked up once the field has kept the same text for a whole tick, so a
					// code typed or scanned over several ticks is sent whole, not in parts.
					if(!alias.matches("") && alias.equals(previo)){
				new IdentTask().execute(alias);					
				}
				previo = alias;
				// Re-arms itself every 500 ms until onDestroyView removes it.
				handler.postDelayed(this, 500); //millis
			}
		};
		
		// The Handler was created on the main thread, so every check, and the execute call it
		// makes, runs there.
		handler.post(runnable);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The polling loop belongs to this view; onActivityCreated starts it again with the next one.
		handler.removeCallbacks(runnable);
	}

	/*Verifica si un usuario existe en la base de datos remota */
	public static String existeUsuario(String id) {
		String existeUss = "";
		Log.e("id ex_usuario", id);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", id));
		Log.e("URL de Conexion:", URL_EX_USUARIO);
		JSONArray jdata = post
				.getserverdata(nameValuePairs, URL_EX_USUARIO);

		if (jdata != null && jdata.length() > 0) {

			try {
				existeUss = jdata.getJSONObject(0).getString("existeUsuario");

			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			Log.e("Existe Usuario", existeUss);

		} else {

			Log.e("JSON  ", "ERROR");
			// The task accepts only "ok", so "json_err" is treated like an unknown user.
			existeUss = "json_err";
		}

		return existeUss;

	}

	/*Verifica si existe el alias en la base de datos remota */
	public static String existeAlias(String alias) {
        // Posts the code as field "alias" and returns the "alias" value of the first element,
        // which the task uses as the id. It returns "json_err" on a null or empty reply and "" if
        // that element cannot be read.
        String idUsuario = "";
		Log.e("alias", alias);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("alias", alias));
		Log.e("URL de Conexion:", URL_EX_ALIAS);
		JSONArray jdata = post.getserverdata(
				nameValuePairs, URL_EX_ALIAS);

		if (jdata != null && jdata.length() > 0) {

			try {
				idUsuario = jdata.getJSONObject(0).getString("alias");
				Log.e("Existe Usuario", idUsuario);

			} catch (JSONException e2) {
				e2.printStackTrace();
			}

		} else {

			idUsuario = "json_err";
		}		

		return idUsuario;

	}
	
	/**
	 * One task per settled code; each owns a Ve360DB and closes it on both paths of
	 * doInBackground, then reports "ok" or "error" to onPostExecute.
	 */
	public class IdentTask extends AsyncTask<String, Integer, String>{
		public Ve360DB asistenciaDB =  new Ve360DB(mContext);		
		String idCliente ="";
		String idUbicacion ="";
		String idLatitud="";
		String idLongitud="";
		String alias ="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute runs this synchronously on the main thread, before the next poll tick. The
			// next tick therefore reads "" and the same code is not submitted twice.
			etPageId.setText("");
			// doInBackground reads these preferences again and overwrites the values, so here they
			// only feed the logs.
			SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
			idUbicacion = settings.getString("idUbicacion", "0");
			idLatitud = settings.getString("idLatitud", "0");
			idLongitud = settings.getString("idLongitud", "0");
			Log.e("Iden Lat",idLatitud);
			Log.e("Iden Long",idLongitud);

		}
		
		@Override
		protected String doInBackground(String... params) {
			
			alias = params[0];			
			Log.e("alias",alias);
			Log.e("id Ubicacion E",idUbicacion);
			
			Calendar c = Calendar.getInstance();
		 	int year = c.get(Calendar.YEAR);
		 	// Calendar.MONTH counts from 0, so month index 2 becomes 3. No zero padding is added:
		 	// day 5 gives a fecha ending "-3-5", and 9:05:07 gives tiempo "9:5:7".
		 	int mes = 1 + (c.get(Calendar.MONTH));
		 	int dia = c.get(Calendar.DAY_OF_MONTH);
		 	int hora = c.get(Calendar.HOUR_OF_DAY);
		 	int minuto = c.get(Calendar.MINUTE);
			int segundo = c.get(Calendar.SECOND);
			String fecha = year+"-"+mes+"-"+dia;
			String tiempo = hora+":"+minuto+":"+segundo;
			Log.e("Tiempo",tiempo);
			Log.e("Fecha",fecha);
 
 			 SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
 			 idCliente = settings.getString("idCliente", "0");
 			 idUbicacion = settings.getString("idUbicacion", "0");
 			 idLatitud = settings.getString("idLatitud", "0");
 			 idLongitud = settings.getString("idLongitud", "0");
 			 horaPico = settings.getString("horaPico", "0");
 			 // Whatever comes back, including "json_err" or "", is sent as is to existeUsuario.
 			 // Only an "ok" reply from it writes a record.
 			 String id = existeAlias(alias);
 			 Log.e("idUsuario", id);
			 String s;
 			 // "1" is the record type this fragment writes; CodigoBarrasSalidaFragment writes "2"
 			 // at the same step.
 			 if(existeUsuario(id).equals("ok"))
 			 {	 asistenciaDB.createRecords(id, idCliente, idUbicacion, tiempo, fecha, "1",idLatitud,idLongitud);				
				asistenciaDB.selectRecords();
				asistenciaDB.closeDB();
				// Success plays the app's raw "beep" resource; the other branch plays "serror".
				Uri path= Uri.parse("android.resource://"+mContext.getPackageName()+"/raw/beep");
			    Ringtone r = RingtoneManager.getRingtone(mContext, path);
			    r.play();
			    
			   
				s="ok";	
 			 } else {

 				 Uri path= Uri.parse("android.resource://"+mContext.getPackageName()+"/raw/serror");
				    Ringtone r = RingtoneManager.getRingtone(mContext, path);
				    r.play();
				    asistenciaDB.closeDB();
				    s="error";	
 			 }
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// doInBackground returns only "ok" or "error", so exactly one branch runs. Both
			// branches clear any text entered while the task ran.
			if(result.equals("error")){
				
				UIHelper.ToastMessage(mContext, "Codigo no registrado: " + alias);
				etPageId.setText("");
				Log.e("Package", mContext.getPackageName());
				
		      	}else if(result.equals("ok")){
		      		UIHelper.ToastMessage(mContext, "Codigo registrado: " + alias);
		      		etPageId.setText("");
		      		Log.e("Package", mContext.getPackageName());
		      		Log.e("alias - postexecute",alias);
		      }
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		      super.onProgressUpdate(values);
		 }
		
		
	}
}
