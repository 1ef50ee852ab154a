/*
 * Login screen that checks the entered user name and password against the server and opens a
 * screen based on the answer. A click first requires both fields to be non-empty. Then asynclogin
 * checks connectivity and calls loginstatus, which posts the user name and the MD5 hex of the
 * password to URL_connect and reads the integer logstatus from the reply. The background result
 * string ("ok", "ok-sup", "err", "err-con" or null) decides in onPostExecute whether MainActivity
 * or CoordinadorAcvitity opens, a vibration and error toast are shown, or a connection alert
 * appears.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntradaCoordinador extends Activity {

	Button blogin;
	EditText user,pass;
	TextView registrar;
	
	Httppostaux post ;
	/**
	 * These are copied from EntradaVE when this class is initialised.
	 */
	public static String IP_Server=EntradaVE.IP_Server;
	public static String carpeta=EntradaVE.carpeta;
	
	public static String URL_connect=EntradaVE.URL_connect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_screen);
		 ActionBar actionBar = getActionBar();        
	     actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
	     actionBar.setCustomView(R.layout.action_bar_main);
	     post = new Httppostaux();
	     user = (EditText) findViewById(R.id.etUserName);
	     pass = (EditText) findViewById(R.id.etPass);
	     blogin = (Button) findViewById(R.id.btnSingIn);
	     blogin.setOnClickListener(new View.OnClickListener() { 

	    	 @Override
	    	 public void onClick(View v) {

	    		 String usuario = user.getText().toString();
	    		 String passw = pass.getText().toString();

	    		 // Empty fields are rejected here, without any network call.
	    		 if( checklogindata( usuario , passw ) == true){
	    			 new asynclogin().execute(usuario, passw);
	    		 }else{
	    			 err_login();
	    		 }

	    	 }

	     });

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);

		return true;
	}

	/**
	 * Returns false if either value is the empty string. Input made only of spaces passes.
	 */
	public boolean checklogindata( String username , String password ){

		if( username.equals("") || password.equals("") ){
			Log.e("Login ui", "checklogindata user or pass error");
			return false;
		}else{
			return true;
		}

	}

	/**
	 * Shows a non-cancelable progress dialog, runs the login off the UI thread and turns the
	 * outcome into a string for onPostExecute.
	 */
	public class asynclogin extends AsyncTask< String, String, String > {

		String user, pass;
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {

			pDialog = new ProgressDialog(EntradaCoordinador.this);
			pDialog.setMessage("Autenticando....");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		protected String doInBackground( String... params ) {

			String resultado = null;

			user = params[0];
			pass = params[1];

			boolean conexion = isOnline();
			Log.e("Conexion ES",String.valueOf(conexion));

			// A status outside 0, 1 and 2 leaves resultado null, which onPostExecute reports as a
			// login error.
			if(conexion == true){

				if(loginstatus(user, pass) == 1){
					resultado = "ok";
				}else if(loginstatus(user, pass) == 2){
					resultado = "ok-sup";
				}else if(loginstatus(user, pass) == 0){
					resultado = "err";
				}

			}else{
				resultado = "err-con";
			}
			return resultado;

		}

		protected void onPostExecute(String result) {

			// The dialog is dismissed first, so it closes on every outcome.
			pDialog.dismiss();
			Log.e("onPostExecute","" + result);

			if( result == null ){
				Log.e("Resultado","" + result);
				err_login();
			}else{
				
				Log.e("Resultado","" + result);
				if (result.equals("ok")) {
					
					Intent i = new Intent(EntradaCoordinador.this, MainActivity.class);
					startActivity(i);
					super.cancel(true);

				}
				// This path also finishes the login screen, while the "ok" path leaves it on the
				// back stack.
				if(result.equals("ok-sup")){
					Intent i = new Intent(EntradaCoordinador.this, CoordinadorAcvitity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					
					super.cancel(true);
				}
				if (result.equals("err")) {
					err_login();
				}
				if (result.equals("err-con")) {
					
					EntradaCoordinador.showDialog(EntradaCoordinador.this, "Alerta.", getApplicationContext().getString(R.string.error_conexion));
				}
			}
		}

	}

	/**
	 * Shows an alert whose only button closes it. The title is left out when it is null.
	 */
	public static void showDialog(Activity context, String title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) builder.setTitle(title);

		builder.setMessage(message);
		builder.setPositiveButton("Entendido", null);
		builder.show();
	}

	/**
	 * Hex-encodes the MD5 digest of the bytes of s in the platform default charset. Each byte is
	 * padded to two lowercase digits, so the result is 32 characters long; for example, byte 0x0a
	 * becomes "0a". Returns the empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF drops sign extension, so a negative byte gives two hex digits
				// instead of eight.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void err_login() {

		Vibrator vibrator = ( Vibrator ) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);

		Toast toast1 = Toast.makeText(getApplicationContext(),
				"Error: Nombre de usuario o password incorrectos", Toast.LENGTH_SHORT);

		toast1.show();

	}

	/**
	 * Returns the logstatus integer from the first object of the server's reply. The values 0, 1
	 * and 2, and any other integer, are returned unchanged. A missing or non-integer field gives
	 * -1, and a null or empty reply gives 0.
	 */
	public int loginstatus(String username, String password) {

		int result = 0;
		int logstatus=-1;

		String md5Password = md5(password);

		ArrayList<NameValuePair> postparameters2send= new ArrayList<NameValuePair>();

		postparameters2send.add(new BasicNameValuePair("usuario",username));
		postparameters2send.add(new BasicNameValuePair("password",md5Password));

		JSONArray jdata=post.getserverdata(postparameters2send, URL_connect);

		if (jdata!=null && jdata.length() > 0){

			JSONObject json_data;

			try {
				json_data = jdata.getJSONObject(0); 
				logstatus=json_data.getInt("logstatus"); 

				Log.e("loginstatus", "logstatus= "+logstatus);

			} catch (JSONException e) {
				e.printStackTrace();
			}			

			if (logstatus==0){//0: usuario invalido
				Log.e("loginstatus ", "invalido");
				result = 0;
			}
			else if (logstatus==1){//1: usuario valido
				Log.e("loginstatus ", "valido");
				result = 1;
			}
			else if (logstatus==2){//2: usuario supervisor
				Log.e("loginstatus ", "valido supervisor");
				result = 2;
			}
			else {
				result = logstatus;
			}

		}else{ 

			Log.e("JSON  ", "ERROR"); 

		}

		return result;
	}


	/**
	 * Returns true when an active network is connected or connecting. With no active network it
	 * returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
