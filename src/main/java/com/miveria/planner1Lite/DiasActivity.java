/*
 * Lets the user pick the days of a schedule and uploads that schedule to the server. On submit,
 * each checked day box becomes its day number (1 for lunes through 7 for domingo) and each
 * unchecked one becomes "0". These codes are written to the "PREFERENCES" store, and the whole
 * schedule (user, client, location, entry and exit times, shift and the seven day values) is then
 * read back from that store into static fields. subirHorario posts those fields off the UI thread
 * through insertar_horario and reports the outcome. The static fields are the only hand-off
 * between the click handler and the task, so they must be filled before the task is started.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.miveria.planner1Lite.library.Httppostaux;
import com.rscja.deviceapi.Fingerprint;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiasActivity extends Activity {

	private static final String TAG = "FingerActivity";
	public Fingerprint mFingerprint;
	private Button bSubmit;
	private CheckBox cLunes,cMartes,cMiercoles,cJueves,cViernes,cSabado,cDomingo;
	private Spinner spinner1,spinner2;
	/**
	 * Schedule values read from preferences at submit time. They are static so the inner
	 * subirHorario task reads the same copies the click handler just assigned.
	 */
	static String idUsuario="";
	static String idCliente="";
	static String idUbicacion="";
	static String idLatitud="";
	static String idLongitud="";
	static String hEntrada="";
	static String hSalida="";
	static String hTurno="";
	static String lunes="";
	static String martes="";
	static String miercoles="";
	static String jueves="";
	static String viernes="";
	static String sabado="";
	static String domingo="";
	/**
	 * Day codes built from the checkboxes: each holds its day number when checked and "0"
	 * otherwise. They are stored in preferences before being read back into lunes through domingo.
	 */
	static String clunes="";
	static String cmartes="";
	static String cmiercoles="";
	static String cjueves="";
	static String cviernes="";
	static String csabado="";
	static String cdomingo="";
	
	/**
	 * Copied once, when this class is initialised, so a later change to the EntradaVE field is not
	 * seen here.
	 */
	static String URL_INSERTA_HORARIO=EntradaVE.URL_INSERTA_HORARIO;
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dias);
		 ActionBar actionBar = getActionBar();
	        
	        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);

	        actionBar.setCustomView(R.layout.action_bar_horario);
		// post is static and is used by the static insertar_horario. It is only set here, so
		// insertar_horario must not run before an instance of this activity has been created.
		post = new Httppostaux();
		bSubmit = (Button) findViewById(R.id.btnSubmit);
		
		bSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The checkboxes are looked up on every click, so their state is always read from
				// the current layout.
				cLunes=(CheckBox) findViewById(R.id.checkbox_lunes);
				cMartes=(CheckBox) findViewById(R.id.checkbox_martes);
				cMiercoles=(CheckBox) findViewById(R.id.checkbox_miercoles);
				cJueves=(CheckBox) findViewById(R.id.checkbox_jueves);
				cViernes=(CheckBox) findViewById(R.id.checkbox_viernes);
				cSabado=(CheckBox) findViewById(R.id.checkbox_sabado);
				cDomingo=(CheckBox) findViewById(R.id.checkbox_domingo);
				
				
				//Revisamos si los checkbox estan seleccionados
				
				if(cLunes.isChecked()){
					clunes = "1";
				}else{
					clunes = "0";
				}
				
				if(cMartes.isChecked()){
					cmartes= "2";
				}else{
					cmartes = "0";
				}
				
				if(cMiercoles.isChecked()){
					cmiercoles = "3";
				}else{
					cmiercoles = "0";
				}
				if(cJueves.isChecked()){
					cjueves = "4";
				}else{
					cjueves = "0";
				}
				
				if(cViernes.isChecked()){
					cviernes = "5";
				}else{
					cviernes = "0";
				}
				
				if(cSabado.isChecked()){
					csabado = "6";
				}else{
					csabado = "0";
				}
				
				if(cDomingo.isChecked()){
					cdomingo = "7";
				}else{
					cdomingo = "0";
				}
				
				// commit stores the day codes before the reads below, so lunes through domingo get
				// the values just computed. The ids, times and shift come from the same store,
				// under keys written outside this file.
				SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("hLunes", clunes);
				editor.putString("hMartes", cmartes);
				editor.putString("hMiercoles", cmiercoles);
				editor.putString("hJueves", cjueves);
				editor.putString("hViernes", cviernes);
				editor.putString("hSabado",  csabado);
				editor.putString("hDomingo", cdomingo);
				editor.commit();
				
				// Any key that was never stored comes back as "0", so an unset id, time or shift
				// is sent to the server as "0".
				idUsuario = settings.getString("hIdUsuario", "0");
				idCliente = settings.getString("idCliente", "0");
				idUbicacion = settings.getString("idUbicacion", "0");
				idLatitud = settings.getString("idLatitud", "0");
				idLongitud = settings.getString("idLongitud", "0");
				hTurno = settings.getString("hTurno", "0");
				lunes = settings.getString("hLunes", "0");
				martes = settings.getString("hMartes", "0");
				miercoles = settings.getString("hMiercoles", "0");
				jueves = settings.getString("hJueves", "0");
				viernes = settings.getString("hViernes", "0");
				sabado = settings.getString("hSabado", "0");
				domingo = settings.getString("hDomingo", "0");
				hEntrada = settings.getString("hEntrada", "0");
				hSalida = settings.getString("hSalida", "0");
				
				Log.e("idUsuario", idUsuario);
				Log.e("idCliente", idCliente);
				Log.e("idUbicacion", idUbicacion);
				Log.e("Latitud", idLatitud);
				Log.e("Longitud", idLongitud);
				Log.e("Hora Entrada", hEntrada);
				Log.e("Hora Salida", hSalida);
				Log.e("Turno", hTurno);
				Log.e("Lunes", lunes);
				Log.e("Martes", martes);
				Log.e("Miercoles", miercoles);
				Log.e("Jueves", jueves);
				Log.e("Viernes", viernes);
				Log.e("Sabado", sabado);
				Log.e("Domingo", domingo);
				
				// The task reads the static fields assigned just above, so this call must stay
				// after them.
				new subirHorario().execute();
			}
		});
	}
	
	
    /**
     * Layout click handler for the day and shift checkboxes that shows a toast naming the item.
     * The day codes it sets are recomputed from all seven boxes when the user submits, so what it
     * assigns never reaches the server.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_lunes:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.lunes);
                	clunes = "1";
                }else{
                	clunes = "0";
                }
                break;
            case R.id.checkbox_martes:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.martes);
                	cmartes= "2";
                }else{
                	cmartes = "0";
                }
                break;
            case R.id.checkbox_miercoles:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.miercoles);
                	cmiercoles = "3";
                }else{
                	cmiercoles = "0";
                }
                break;
            case R.id.checkbox_jueves:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.jueves);
                	cjueves = "4";
                }else{
                	cjueves = "0";
                }
                break;
            case R.id.checkbox_viernes:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.viernes);
                }
                break;
            case R.id.checkbox_sabado:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.sabado);
                }
                break;
            case R.id.checkbox_domingo:
                if (checked){
                	UIHelper.ToastMessage(this, R.string.domingo);
                }
                break;
            case R.id.checkbox_shift:
                if (checked){
                UIHelper.ToastMessage(this, R.string.shift);	
                }
                break;
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities
        // above an existing MainActivity from the back stack.
        switch (item.getItemId()) {
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentBack);
                return true;
           
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fingerprint, menu);
		return true;
	}
	
	
	/**
	 * Posts the schedule as form pairs and returns the server's status. That status is the integer
	 * inserHorario from the first JSON object of the reply, or 3 when the reply is null, empty or
	 * lacks that integer. Example: [{"inserHorario":1}] returns 1, and [] returns 3. It waits on
	 * the network call, so it is run from subirHorario.doInBackground.
	 */
	public static Integer insertar_horario(String idUsuario, String idCliente, String idUbicacion, String lunes, 
			String martes, String miercoles, String jueves, String viernes, String sabado, String domingo,
			String hEntrada, String hSalida, String turno){
		
		Integer statusHorario = 0;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 
        // These names are the form keys the request carries. The shift argument is sent under
        // "turno".
        nameValuePairs.add(new BasicNameValuePair("idUsuario", idUsuario));
        nameValuePairs.add(new BasicNameValuePair("idCliente", idCliente));
        nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
        nameValuePairs.add(new BasicNameValuePair("lunes", lunes));
        nameValuePairs.add(new BasicNameValuePair("martes", martes));
        nameValuePairs.add(new BasicNameValuePair("miercoles", miercoles));
        nameValuePairs.add(new BasicNameValuePair("jueves", jueves));
        nameValuePairs.add(new BasicNameValuePair("viernes", viernes));
        nameValuePairs.add(new BasicNameValuePair("sabado", sabado));
        nameValuePairs.add(new BasicNameValuePair("domingo", domingo));
        nameValuePairs.add(new BasicNameValuePair("hEntrada", hEntrada));
        nameValuePairs.add(new BasicNameValuePair("hSalida", hSalida));
        nameValuePairs.add(new BasicNameValuePair("turno", turno));
        
        

		JSONArray jdata=post.getserverdata(nameValuePairs, URL_INSERTA_HORARIO);
		Log.e("URL de Conexion:", URL_INSERTA_HORARIO);
		if (jdata!=null && jdata.length() > 0){
			
			JSONObject json_data; //creamos un objeto JSON
			try {
				json_data = jdata.getJSONObject(0);
				statusHorario=json_data.getInt("inserHorario"); 
		        Log.e("Try inserHorario", statusHorario+"");
			} catch (JSONException e) {
				// A malformed reply gets the same code 3 as no reply, so onPostExecute treats both
				// as a failed upload.
				statusHorario=3;
				Log.e("Catch inserHorario", statusHorario+"");
				e.printStackTrace();
			}			
		}else{
			Log.e("JSON", "ERROR");
			statusHorario=3;
			Log.e("Status HorarioElse", statusHorario+"");
			
		}
		 return statusHorario;
	}
	
	/**
	 * Runs insertar_horario in the background, using the static fields filled by the submit click.
	 * Its String parameters are ignored.
	 */
	public class subirHorario extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			Integer statusH=0;
			//Pass params
			statusH = insertar_horario(idUsuario, idCliente, idUbicacion, lunes, 
					martes, miercoles, jueves, viernes, sabado, domingo,
					hEntrada, hSalida, hTurno);
			// The status is passed on as text, and onPostExecute compares it with "1".
			return statusH.toString();
		}
		
		@Override
		protected void onPostExecute(String statusHorario) {
		   Log.e("Status Horario",statusHorario);
		   // Only a stored schedule (inserHorario 1) is reported as loaded and leaves the screen.
		   if (statusHorario.equals("1")) {
				UIHelper.ToastMessage(DiasActivity.this, R.string.carga_horario_exitosa);

				Intent i=new Intent(getApplicationContext(),SupervisorActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
		   } else {
				UIHelper.ToastMessage(DiasActivity.this, R.string.carga_horario_fallida);
		   }
		}
	}
	/**
	 * Shared by every instance and by the static insertar_horario. It is null until onCreate has
	 * run.
	 */
	static Httppostaux post ;
}
