/*
 * Background service that runs subirTask once a minute. Each run counts the rows in the local
 * Ve360DB, calls subirAsistencias when there are any, and then closes the database. onStartCommand
 * reloads the stored location and emergency settings into static fields and builds a runnable that
 * reschedules itself. It posts that runnable only when cadena holds no chain yet, and onDestroy
 * removes the stored chain from the handler.
 */
package com.miveria.planner1Lite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.miveria.planner1Lite.db.Ve360DB;
import com.rscja.deviceapi.Fingerprint;

import java.text.SimpleDateFormat;

/** Sube periódicamente las asistencias pendientes de la base de datos local **/
public class MyServiceDemonio extends Service {
	private static Fingerprint mFingerprint;
	static String idUbicacion="";
	static String idLatitud="";
	static String idLongitud="";
	static String nomUbicacion="";
	static String nomCliente="";
	static String correosEmergencia="";
	static String telefonosEmergencia="";
	private final Handler handler = new Handler();
	/** The one upload chain of this service; later starts leave it running. */
	private Runnable cadena;

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Runnable runnable;

		/** Crea la base de datos si no existe **/
		Ve360DB asistenciaDB = new Ve360DB(this);
		asistenciaDB.selectRecords();
		asistenciaDB.closeDB();

		/*Obtener Sharedpreferences */
		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		idUbicacion = settings.getString("idUbicacion", "0");
		idLatitud = settings.getString("idLatitud", "0");
		idLongitud = settings.getString("idLongitud", "0");
		nomUbicacion = settings.getString("nomUbicacion", "Sin seleccionar");
		nomCliente = settings.getString("nomCliente", "Sin seleccionar");
		correosEmergencia = settings.getString("correosEmergencia", "emergencias@empresa.example");
		telefonosEmergencia = settings.getString("telefonosEmergencia", "5550000000");

		final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		runnable = new Runnable() {

			// Counts runs in which execute returned without throwing; it is only logged.
			Integer contador = 0;
			@Override
			public void run() {
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");

				try {
					new subirTask().execute();
					contador++;
					Log.e("Demonio","Exitoso " + contador);
					Log.e("ANDROID ID",android_id);
				} catch (Exception e) {
				} finally {
					// Posted in finally, so the chain is rescheduled one minute later even when
					// starting the task throws; the exception itself is dropped.
					handler.postDelayed(this, 1 * 60 * 1000);
				}
			}
		};

		/**El primer parametro Runnable objeto para ser llamado, y
		 * el segundo parametro es el tiempo de demora antes de ejecutar en milisegundos **/
		if (cadena == null) {
			// The first run waits one minute. A runnable built by a later start is discarded,
			// though that start still refreshes the static settings above.
			cadena = runnable;
			handler.postDelayed(runnable, 1 * 60 * 1000);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Removes the pending run of the stored chain, so no further upload is scheduled after
		// destruction.
		handler.removeCallbacks(cadena);
		super.onDestroy();
	}

	public class subirTask extends AsyncTask<String, Void, String> {
		/**
		 * Each task opens its own database instance, which doInBackground closes before returning.
		 */
		public Ve360DB asistenciaDBTask = new Ve360DB(
				MyServiceDemonio.this);
int cuenta;
		@Override
		protected String doInBackground(String... urls) {
			Log.e("No. de registros", String.valueOf(asistenciaDBTask.getProfilesCount()));
					cuenta = asistenciaDBTask.getProfilesCount();
			if(cuenta!=0){
				Log.e("Registros", String.valueOf(cuenta));
				// Runs only for a non-zero count, and closes the object that subirAsistencias
				// returns.
				asistenciaDBTask.subirAsistencias().close();
			}else{
				Log.e("Registros", String.valueOf(cuenta));
			}
			asistenciaDBTask.closeDB();

			return "Task";
		}

		@Override
		protected void onPostExecute(String serverData) {
			Log.e("Server Data", serverData);
		}
	}


}
