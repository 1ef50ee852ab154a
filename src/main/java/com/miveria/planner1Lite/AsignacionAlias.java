/*
 * Lets the user type an alias and sends it, with the user id, to the alias-update web service on a
 * background task, then reports the outcome in a toast. The click handler reads the id from the
 * launching intent's "idUsuario" extra. The AsyncTask calls the static updateAlias off the main
 * thread, and updateAlias posts through the static Httppostaux that onCreate creates, so onCreate
 * must have run before any update.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miveria.planner1Lite.library.Httppostaux;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsignacionAlias extends Activity{
	EditText etAlias;
	Button bGuardar;
	static Httppostaux post;
	/**
	 * Copied once from EntradaVE when this class is initialised.
	 */
	static String URL_UPDATE_ALIAS = EntradaVE.URL_UPDATE_ALIAS;	
	
	boolean doubleBackToExitPressedOnce = false;
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		post = new Httppostaux();
		setContentView(R.layout.asignacion_alias);		
		/*Creación de ActionBar*/
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_asignacion_alias);
		/*Fin de ActionBar*/
		etAlias = (EditText)findViewById(R.id.etAlias);
		bGuardar = (Button)findViewById(R.id.btnGuardar);
		
		bGuardar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String alias = etAlias.getText().toString();
				Intent login = getIntent();
				String idUsuario = login.getStringExtra("idUsuario");
				new updateAliasTask().execute(idUsuario,alias);			
			}
		});	
		
	}	
	
	/**
	 * Runs a blocking network call, so it is only called from doInBackground. It returns the
	 * "alias" field of the first JSON object in the response, or "json_err" when the response is
	 * null or empty. It returns "" when that first element is not an object or lacks the field,
	 * because the JSONException is only printed.
	 */
	public static String updateAlias(String idUsuario,String alias) {	
		String estado="";
		Log.e("idUsuario",idUsuario);
		Log.e("alias",alias);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("idUsuario",idUsuario));
		nameValuePairs.add(new BasicNameValuePair("alias",alias));

		Log.e("URL de Conexion:", URL_UPDATE_ALIAS);
		//ws Actualización de Alias.
		JSONArray jdata = post.getserverdata(nameValuePairs, URL_UPDATE_ALIAS);
		
		if (jdata != null && jdata.length() > 0) // verifica si retorno null
		{
			JSONObject json_data; // creación de un JSONObject
								
			try {
				json_data = jdata.getJSONObject(0);
				estado=json_data.getString("alias");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("Alias", estado);
		}else{
			Log.e("JSON  ", "ERROR");
			estado="json_err";
		}
		return estado;
	}
	
	public class updateAliasTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {
			String idUsuario = params[0];
			String alias = params[1];
			return updateAlias(idUsuario, alias);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "error", "json_err" and "ok" produce a toast; any other result, including ""
			// from a parse failure or an alias echoed back, shows nothing.
			if (result.equals("error") || result.equals("json_err")) {
				UIHelper.ToastMessage(AsignacionAlias.this, "Actualización Alias Fallida");
			}else if (result.equals("ok")) {
				UIHelper.ToastMessage(AsignacionAlias.this,"Actualización Alias Exitosa");			
			}			
			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
