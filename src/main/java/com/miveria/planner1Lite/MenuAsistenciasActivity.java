package com.miveria.planner1Lite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.miveria.planner1Lite.db.Ve360DB;
import com.miveria.planner1Lite.library.Httppostaux;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class MenuAsistenciasActivity extends Activity implements LocationListener {

	Button  bRegAsis,bRegInfracciones,bRegSupervisor,bListAsis,bQrAsis,bVisitantesRegistro,bReporteAsistencia,bUpdateApk,bCodigoBarras,bEmergencia,bServicio,bAlias,bAsistencias,bDescargaHuella;
	boolean doubleBackToExitPressedOnce =false;
	/**
	 * Static, so every instance shares it; each onCreate replaces it with a new Httppostaux.
	 */
	static Httppostaux post;
	/**
	 * These static settings are overwritten at the end of every onCreate from the PREFERENCES
	 * store, taking the shown defaults when a key is missing.
	 */
	static String idUbicacion="";
	static String idLatitud="";
	static String idLongitud="";
	static String nomUbicacion="";
	static String nomCliente="";
	static String correosEmergencia="";
	static String telefonosEmergencia="";
	/**
	 * Passed to requestPermissions and checked in onRequestPermissionsResult; a result with any
	 * other code is ignored there.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 6;
	private LocationManager locationManager;
	/**
	 * Only onLocationChanged assigns this. It stays null until a first fix arrives, whether a live
	 * update or a last known location; until then the fenced buttons say the position is unknown.
	 */
	private LatLng latLngSupervisor;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		post = new Httppostaux();
		setContentView(R.layout.activity_menu_asistencias);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		todoQueVerConGps();


		ActionBar actionBar = getActionBar();
		// setDisplayOptions replaces all display flags, so with DISPLAY_SHOW_CUSTOM alone only the
		// custom layout shows and the default title and icon are hidden.
		actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_menu_asistencia);


		// If the folder already exists, success stays true; a failed mkdirs only shows a toast,
		// and setup continues.
		File folder=new File(Environment.getExternalStorageDirectory()+File.separator +"handset");
		boolean success=true;
		if(!folder.exists()) {
			success=folder.mkdirs();
		}
		if(!success){
			Toast.makeText(this, "No se pudo crear directorio", Toast.LENGTH_SHORT).show();
		}

		/** Crea la base de datos si no existe **/
		Ve360DB asistenciaDB = new Ve360DB(this);
		/** Muestra todos los registros de la base de datos **/
		asistenciaDB.selectRecords();
		asistenciaDB.closeDB();


		/*Inicia el Servicio en Segundo plano*/
		Intent myIntent = new Intent(MenuAsistenciasActivity.this, MyServiceDemonio.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This runs on every creation of the activity, for example after a rotation; the service
		// keeps its first scheduled upload chain, so a repeated start adds no second one.
		startService(myIntent);

		/** Botón Entrada **/
		bRegAsis = (Button)findViewById(R.id.btnEmpleado);
		bRegAsis.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				// The fence applies only when switchCercoGPS is exactly the string "1"; with the
				// defaults ("0" for the switch, "0.0" for both coordinates) the check is skipped
				// and FingerActivity opens directly.
				SharedPreferences settingslatlong = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				String latitud= settingslatlong.getString("latitudSeleccionada", "0.0");
				String longitud= settingslatlong.getString("longitudSeleccionada", "0.0");
				String switchCercoGPS= settingslatlong.getString("switchCercoGPS", "0");
				if(switchCercoGPS.equals("1")){
					// Stored strings are parsed as float, then widened to double by LatLng; a
					// non-numeric stored value makes parseFloat throw NumberFormatException.
					LatLng ubicacionSeleccionada=new LatLng(Float.parseFloat(latitud),Float.parseFloat(longitud));
					if(latLngSupervisor!=null) Log.e("latLngSupervisor",String.valueOf(latLngSupervisor.latitude)+" "+String.valueOf(latLngSupervisor.longitude));
					Log.e("ubicacionSeleccionada",String.valueOf(ubicacionSeleccionada.latitude)+" "+String.valueOf(ubicacionSeleccionada.longitude));
					// Null is tested first, so a distance is computed only once a fix exists. The
					// bound is strict: 49 m opens FingerActivity, 50 m shows the out-of-range
					// dialog. For example, a fix 0.0003° of latitude from the selected point is
					// about 33 m away and passes.
					if(latLngSupervisor!=null && calcularDistanciaLinearEntreDosPuntos(latLngSupervisor,ubicacionSeleccionada)<50){
						Intent intentEntrada = new Intent(getApplicationContext(), FingerActivity.class);
						startActivity(intentEntrada);
					}else{
						// The message tells the two failures apart: sinubicacion when no fix has
						// arrived yet, fuerarango when the fix is 50 m or more away. The dialog
						// can't be cancelled, and OK only dismisses it.
						new AlertDialog.Builder(MenuAsistenciasActivity.this)
								.setTitle(R.string.app_name)
								.setCancelable(false)
								.setMessage(getResources().getString(latLngSupervisor==null ? R.string.sinubicacion : R.string.fuerarango))
								.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}

				}else{
					Intent intentEntrada = new Intent(getApplicationContext(), FingerActivity.class);
					startActivity(intentEntrada);
				}

			}
		});

		/** Botón Lista de Asistencia **/
		bListAsis = (Button)findViewById(R.id.btnListaDeAsistencia);
		bListAsis.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SharedPreferences settingslatlong = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				String latitud= settingslatlong.getString("latitudSeleccionada", "0.0");
				String longitud= settingslatlong.getString("longitudSeleccionada", "0.0");
				String switchCercoGPS= settingslatlong.getString("switchCercoGPS", "0");
				if(switchCercoGPS.equals("1")){
					LatLng ubicacionSeleccionada=new LatLng(Float.parseFloat(latitud),Float.parseFloat(longitud));
					Log.e("latLngSupervisor",String.valueOf(latLngSupervisor.latitude)+" "+String.valueOf(latLngSupervisor.longitude));
					Log.e("ubicacionSeleccionada",String.valueOf(ubicacionSeleccionada.latitude)+" "+String.valueOf(ubicacionSeleccionada.longitude));
					if(calcularDistanciaLinearEntreDosPuntos(latLngSupervisor,ubicacionSeleccionada)<50){
						Intent intentEntrada = new Intent(getApplicationContext(), AsistenciaActivity.class);
						startActivity(intentEntrada);
					}else{
						new AlertDialog.Builder(MenuAsistenciasActivity.this)
								.setTitle(R.string.app_name)
								.setCancelable(false)
								.setMessage(getResources().getString(R.string.fuerarango))
								.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}

				}else{
					Intent intentEntrada = new Intent(getApplicationContext(), AsistenciaActivity.class);
					startActivity(intentEntrada);
				}
			}
		});


		// setOnClickListener replaces the listener registered above on the same button, so a tap
		// runs only this one and opens AsistenciaActivity with no fence check.
		bListAsis =  (Button)findViewById(R.id.btnListaDeAsistencia);
		bListAsis.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuAsistenciasActivity.this, AsistenciaActivity.class);
				startActivity(i);
			}
		});


		/** Botón Código QR **/
		bQrAsis =  (Button)findViewById(R.id.btnCodigoQr);
		bQrAsis.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				SharedPreferences settingslatlong = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				String latitud= settingslatlong.getString("latitudSeleccionada", "0.0");
				String longitud= settingslatlong.getString("longitudSeleccionada", "0.0");
				String switchCercoGPS= settingslatlong.getString("switchCercoGPS", "0");
				// Same fence and messages as the entry button; a pass leads to QrActivity, where
				// entry or exit is then chosen.
				if(switchCercoGPS.equals("1")){
					LatLng ubicacionSeleccionada=new LatLng(Float.parseFloat(latitud),Float.parseFloat(longitud));
					if(latLngSupervisor!=null) Log.e("latLngSupervisor",String.valueOf(latLngSupervisor.latitude)+" "+String.valueOf(latLngSupervisor.longitude));
					Log.e("ubicacionSeleccionada",String.valueOf(ubicacionSeleccionada.latitude)+" "+String.valueOf(ubicacionSeleccionada.longitude));
					if(latLngSupervisor!=null && calcularDistanciaLinearEntreDosPuntos(latLngSupervisor,ubicacionSeleccionada)<50){
						Intent intentEntrada = new Intent(getApplicationContext(), QrActivity.class);
						startActivity(intentEntrada);
					}else{
						new AlertDialog.Builder(MenuAsistenciasActivity.this)
								.setTitle(R.string.app_name)
								.setCancelable(false)
								.setMessage(getResources().getString(latLngSupervisor==null ? R.string.sinubicacion : R.string.fuerarango))
								.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}

				}else{
					Intent intentEntrada = new Intent(getApplicationContext(), QrActivity.class);
					startActivity(intentEntrada);
				}
			}
		});


		/** Botón Código de Barras **/
		bCodigoBarras= (Button)findViewById(R.id.btnCodigoDeBarras);
		bCodigoBarras.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				/**Verifica Gps**/
				SharedPreferences settingslatlong = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				String latitud= settingslatlong.getString("latitudSeleccionada", "0.0");
				String longitud= settingslatlong.getString("longitudSeleccionada", "0.0");
				String switchCercoGPS= settingslatlong.getString("switchCercoGPS", "0");
				// Same fence and messages as the entry button, with CodigoBarrasActivity as the
				// target.
				if(switchCercoGPS.equals("1")){
					LatLng ubicacionSeleccionada=new LatLng(Float.parseFloat(latitud),Float.parseFloat(longitud));
					if(latLngSupervisor!=null) Log.e("latLngSupervisor",String.valueOf(latLngSupervisor.latitude)+" "+String.valueOf(latLngSupervisor.longitude));
					Log.e("ubicacionSeleccionada",String.valueOf(ubicacionSeleccionada.latitude)+" "+String.valueOf(ubicacionSeleccionada.longitude));
					if(latLngSupervisor!=null && calcularDistanciaLinearEntreDosPuntos(latLngSupervisor,ubicacionSeleccionada)<50){
						Intent intentEntrada = new Intent(getApplicationContext(), CodigoBarrasActivity.class);
						startActivity(intentEntrada);
					}else{
						new AlertDialog.Builder(MenuAsistenciasActivity.this)
								.setTitle(R.string.app_name)
								.setCancelable(false)
								.setMessage(getResources().getString(latLngSupervisor==null ? R.string.sinubicacion : R.string.fuerarango))
								.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}

				}else{
					Intent intentEntrada = new Intent(getApplicationContext(), CodigoBarrasActivity.class);
					startActivity(intentEntrada);
				}

			}
		});


		/*Obtener Sharedpreferences */
		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		idUbicacion = settings.getString("idUbicacion", "0");
		idLatitud = settings.getString("idLatitud", "0");
		idLongitud = settings.getString("idLongitud", "0");
		nomUbicacion = settings.getString("nomUbicacion","Sin seleccionar");
		nomCliente = settings.getString("nomCliente", "Sin seleccionar");
		correosEmergencia = settings.getString("correosEmergencia", "emergencias@empresa.example");
		telefonosEmergencia = settings.getString("telefonosEmergencia", "5550000000");
		Log.e("MailEmergencia Main",correosEmergencia);
		Log.e("TelEmergencia  Main ",telefonosEmergencia);

	}

	/**
	 * Switches mobile data by reflection: it reads the declared field mService of the
	 * ConnectivityManager's runtime class, then invokes that object's declared
	 * setMobileDataEnabled(boolean). Each lookup failure is only printed and leaves its variable
	 * null, so the next setAccessible, get or getClass call on it throws NullPointerException. An
	 * exception thrown by the target method arrives wrapped in InvocationTargetException and is
	 * only printed.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled) {
		final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class conmanClass = null;
		try {
			conmanClass = Class.forName(conman.getClass().getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Field iConnectivityManagerField = null;
		try {
			iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = null;
		try {
			iConnectivityManager = iConnectivityManagerField.get(conman);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Class iConnectivityManagerClass = null;
		try {
			iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Method setMobileDataEnabledMethod = null;
		try {
			setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		setMobileDataEnabledMethod.setAccessible(true);

		try {
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}



	/**
	 * VERIFICA PERMISOS DE LOCALIZACION A PARTIR DE API23
	 */
	@TargetApi(23)
	private void todoQueVerConGps() {
		// Permission is requested only when both fine and coarse location are denied, so coarse
		// alone is enough to continue. Coarse is asked for with fine: from Android 12 a request for
		// fine alone is ignored.
		int permissionFineLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarseLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

		// Both permissions must be denied to take the request path; the else branch runs as soon
		// as either one is granted.
		if (permissionFineLocation != PackageManager.PERMISSION_GRANTED && permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
			// When no rationale is due (a first request, or after the user chose not to be asked
			// again), an explanation dialog that can't be cancelled comes first and its OK sends
			// the request; otherwise the request is sent at once.
			if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setCancelable(false)
						.setMessage(getResources().getString(R.string.advertencialocalizacion))
						.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
							}
						}).show();
			}
			else {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
			}
		}else{
			// GPS needs the fine permission; with coarse alone the network provider is used.
			String proveedor = permissionFineLocation == PackageManager.PERMISSION_GRANTED ? locationManager.GPS_PROVIDER : locationManager.NETWORK_PROVIDER;
			// With the GPS provider switched off, updates are taken from the network provider
			// whatever proveedor holds, and a dialog offers to open the system location settings.
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				// minTime 120000 ms (two minutes) with minDistance 0, so updates are limited by
				// time only, not by movement.
				locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER,120000,0,this);


				new AlertDialog.Builder(this)
						.setTitle("Servicios de ubicación desactivados")
						.setMessage("Habilitar servicios de ubicación.")
						.setPositiveButton("Habilitar", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(intent);
							}
						})
						.show();
			} else {
				locationManager.requestLocationUpdates(proveedor,120000,0,this);
			}

			Criteria criterio= new Criteria();
			// The last known fix is used as a seed so the fence can be checked before the first
			// update arrives. GPS (with the fine permission) is preferred over network; if both are
			// null, latLngSupervisor stays unset.
			Location locacion= locationManager.getLastKnownLocation(proveedor);
			if (locacion != null) {
				onLocationChanged(locacion);
			}else{
				locacion= locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
				if(locacion != null) {
					onLocationChanged(locacion);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Once the user grants location (coarse, the first permission asked for, at least), the
		// updates start as they do in onCreate.
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			todoQueVerConGps();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity as a listener, so the manager stops delivering fixes to an
		// activity that has been destroyed.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces the previous one. The fence compares against whichever fix arrived
		// last, however old, since neither its age nor its accuracy is checked.
		latLngSupervisor=new LatLng(location.getLatitude(), location.getLongitude());
		Log.e("cambiolat",String.valueOf(latLngSupervisor.latitude));
		Log.e("cambiolong",String.valueOf(latLngSupervisor.longitude));

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}


	@Override
	public void onProviderDisabled(String provider) {
	}


	/**
	 * Returns the haversine great-circle distance in whole metres on a sphere of radius 6371 km.
	 * Example: points 0.001° of latitude apart give dLat ≈ 1.745e-5 rad, c ≈ 1.745e-5, valueResult
	 * ≈ 0.1112 km, meter ≈ 111.2, which is formatted and parsed back as 111.
	 */
	private int calcularDistanciaLinearEntreDosPuntos(LatLng StartP, LatLng EndP) {

		//Calcula la distancia en metros entre dos coordenadas LatLng
		int Radius = 6371;// radius of earth in Km
		double lat1 = StartP.latitude;
		double lat2 = EndP.latitude;
		double lon1 = StartP.longitude;
		double lon2 = EndP.longitude;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		// The haversine term: sin²(dLat/2) plus cos(lat1)·cos(lat2)·sin²(dLon/2), with both
		// latitudes converted to radians.
		double a = Math.sin(dLat / 2)
				* Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// c is the central angle in radians, so Radius·c gives the arc length in kilometres.
		double c = 2 * Math.asin(Math.sqrt(a));
		double valueResult = Radius * c;
		double km = valueResult / 1;
		// The pattern "####" has no fraction digits, so format rounds to a whole number
		// (half-even, the DecimalFormat default) and the string is parsed back; 33.5 m becomes 34,
		// and 32.5 m becomes 32.
		DecimalFormat newFormat = new DecimalFormat("####");
		Integer kmInDec =  Integer.valueOf(newFormat.format(km));
		double meter = valueResult * 1000;
		int meterInDec = Integer.valueOf(newFormat.format(meter));

		return meterInDec;
	}
}
