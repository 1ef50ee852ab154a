/*
 * Shows a searchable list of locations for the current client and lets the user pick one. Each
 * edit in the search box clears the rows and starts a background POST to URL_UBICACIONES with
 * idCliente and the typed word. The JSON reply is parsed into rows for a SimpleAdapter. Picking a
 * row saves its id and name, sends the stored GPS fix for it to URL_UPDATE_GPS, and opens
 * SupervisorActivity. The "PREFERENCES" file is the shared state: the GPS listener writes
 * idLatitud and idLongitud, the row click writes idUbicacion, and both background tasks read from
 * it.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbicacionesList extends Activity {
	/**
	 * Both URLs are copied from EntradaVE when the class is loaded and are shared by every
	 * instance.
	 */
	static String URL_UBICACIONES = EntradaVE.URL_UBICACIONES; // Conexion
	static String URL_UPDATE_GPS = EntradaVE.URL_UPDATE_GPS;

	/**
	 * Static and shared by every instance; in this class only insertar_gps uses it.
	 */
	static Httppostaux post;

	/**
	 * Raw body of the latest list response, which showList parses. It is null after a failed
	 * request, and each fetch overwrites it, even one made while offline.
	 */
	String myJSON;
	private static final String TAG_RESULTS = "result";

	// Location
	private LocationManager locManager;
	/**
	 * Kept as a field so onDestroy can unregister the same listener that comenzarLocalizacion
	 * registered.
	 */
	private LocationListener locListener;

	/**
	 * These keys are used both to read each JSON object and to key the row maps that SimpleAdapter
	 * binds to R.id.id and R.id.name.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";

	JSONArray ubicaciones = null;
	/**
	 * Backs every adapter that showList creates. The text watcher and showList both clear it in
	 * place, so the same list object is reused across fetches.
	 */
	ArrayList<HashMap<String, String>> ubicacionesList;

	public static EditText inputSearch;
	private ArrayList<String> array_sort = new ArrayList<String>();
	int textlength = 0;

	ListView list;
	ListAdapter adapter;
	ArrayAdapter<String> adapter_list;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubicaciones_list_view);

		// Get ActionBar Object
		ActionBar actionBar = getActionBar();

		// Remove Home Icon and action bar title
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_ubicaciones);

		list = (ListView) findViewById(R.id.listView);
		ubicacionesList = new ArrayList<HashMap<String, String>>();

		// Find the view by its id

		inputSearch = (EditText) findViewById(R.id.inputSearch);

		// All three callbacks clear the rows, and only afterTextChanged starts a fetch. Each
		// keystroke launches its own task, so the rows shown come from whichever response finishes
		// last.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.e("CharSequence", String.valueOf(s));
				Log.e("CharSequence start", String.valueOf(start));
				Log.e("CharSequence after", String.valueOf(after));
				Log.e("CharSequence count", String.valueOf(count));
				ubicacionesList.clear();

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.e("ch CharSequence", String.valueOf(s));
				Log.e("ch CharSequence start", String.valueOf(start));
				Log.e("ch CharSequence before", String.valueOf(before));
				Log.e("ch CharSequence count", String.valueOf(count));
				ubicacionesList.clear();

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("Editable", String.valueOf(s));
				ubicacionesList.clear();
				// Notifying here shows the emptied list at once while the new request runs. The
				// cast holds because showList only ever sets a SimpleAdapter.
				if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
				// The word is sent exactly as typed. Typing "ab" fires one fetch for "a" and then
				// one for "ab".
				getData(String.valueOf(s));

			}
		});

		// Location starts first so a last known fix is saved before a pick runs getDataGPS, which
		// reads idLatitud and idLongitud. With no fix, "0.0" is sent for both.
		comenzarLocalizacion();
		// The first load sends an empty word, so the query ends in "&palabra=".
		getData("");

	}

	// insertar gps
	public static void insertar_gps(String idUbicacion, String latitud,
			String longitud) {
		// Sends the three values as POST pairs through Httppostaux, not as a query string like
		// getDataGPS does.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
		nameValuePairs.add(new BasicNameValuePair("latitud", latitud));
		nameValuePairs.add(new BasicNameValuePair("longitud", longitud));
		

		post.getserverdata(nameValuePairs, URL_UPDATE_GPS);
		Log.e("URL de Conexion:", URL_UPDATE_GPS);
	}
	// comprobar si hay conexion movil o wifi
	 public boolean isOnline() {
	        // True when mobile or wifi is connected or connecting; every other combination returns
	        // false. A type the device lacks (no info for it) counts as disconnected.
	        ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo.State movil = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo.State wifi = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_WIFI);
	        if (movil == NetworkInfo.State.CONNECTED || movil == NetworkInfo.State.CONNECTING
	                || wifi == NetworkInfo.State.CONNECTING || wifi == NetworkInfo.State.CONNECTED) {
	            return true;
	        } else if (movil != NetworkInfo.State.DISCONNECTED && wifi == NetworkInfo.State.DISCONNECTED) {
	            return false;
	        }
	        return false;
	    }

	// mostrar lista de ubicaciones
	protected void showList() {
		// Does nothing until a response has been stored.
		if (myJSON == null) {
			return;
		}
		try {
			// The rows are cleared again here so a second response does not append to the first.
			ubicacionesList.clear();
			JSONObject jsonObj = new JSONObject(myJSON);
			// getJSONArray throws if the "result" key is missing. The catch below then leaves the
			// list empty and does not set a new adapter.
			ubicaciones = jsonObj.getJSONArray(TAG_RESULTS);
			for (int i = 0; i < ubicaciones.length(); i++) {
				JSONObject c = ubicaciones.getJSONObject(i);
				// getString throws if an object lacks "id" or "nombre". The loop stops there:
				// earlier rows remain in the list, but no new adapter is set.
				String id = c.getString(TAG_ID);
				// Names are stored upper-cased, using the default locale, so the name saved on a
				// click is the upper-cased one.
				String name = c.getString(TAG_NAME).toUpperCase();

				// tmp hashmap for single ubicacion
				HashMap<String, String> ubicacion = new HashMap<String, String>();

				// adding each child node to HashMap key => value
				ubicacion.put(TAG_ID, id);
				ubicacion.put(TAG_NAME, name);

				// adding ubicacion to ubicaciones list
				ubicacionesList.add(ubicacion);
			}

			// A new adapter is built on each call, always over the same ubicacionesList object.
			ListAdapter adapter = new SimpleAdapter(UbicacionesList.this,
					ubicacionesList, R.layout.list_item, new String[] { TAG_ID,
							TAG_NAME }, new int[] { R.id.id, R.id.name });

			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap itemAtPosition = (HashMap) parent
							.getItemAtPosition(position);
					// Datos desde nuestro ListView
					TextView id_ubicacion = (TextView) view
							.findViewById(R.id.id);
					TextView nombre_ubicacion = (TextView) view
							.findViewById(R.id.name);

					Log.e("Ubicacion ID", id_ubicacion.getText().toString());
					Log.e("Nombre Ubicacion", nombre_ubicacion.getText()
							.toString());
					// Toast de Ubicacion seleccionada
					CustomToast miToast = new CustomToast(
							getApplicationContext(), Toast.LENGTH_LONG);
					miToast.show("Ubicación: "
							+ nombre_ubicacion.getText().toString());

					// Guardar Ubicacion en SharedPreferences
					SharedPreferences settings = getSharedPreferences(
							"PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// getDataGPS, below, reads idUbicacion from these same preferences.
					editor.putString("idUbicacion", id_ubicacion.getText()
							.toString());
					editor.putString("nomUbicacion", nombre_ubicacion.getText()
							.toString());
					// commit writes synchronously, so idUbicacion is saved before getDataGPS's
					// background thread reads it.
					editor.commit();
					// The GPS send runs asynchronously. SupervisorActivity is started without
					// waiting for it to finish.
					getDataGPS();

					// Ir al Activity SupervisorActivity

					Intent i = new Intent(UbicacionesList.this,
							SupervisorActivity.class);
					// With CLEAR_TOP, if SupervisorActivity is already in the task, the activities
					// above it are finished, this one included.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};

	// get de data de ubicacionesList
	public void getData(String palabra) {

		class GetDataJSON extends AsyncTask<String, Void, String> {

			
			// verificacion de Internet activo o no
			Boolean resultOnline = false;

			@Override
			protected String doInBackground(String... params) {
				
				// The request below is sent even when offline; the flag only decides what
				// onPostExecute shows.
				if (isOnline()) {
					resultOnline = true;
					Log.e("Internet","activo");
				} else {
					resultOnline = false;
					Log.e("Internet","inactivo");
				}

				SharedPreferences preferencias = getSharedPreferences(
						"PREFERENCES", MODE_PRIVATE);
				// "0" is sent when no client id has been stored.
				String idCliente = preferencias.getString("idCliente", "0");

				HttpClient httpclient = HttpClientBuilder.create().build();
				// The parameters go in the URL of a POST with no body. The word is URL-encoded, so
				// a space becomes "+", but idCliente is inserted as stored.
				HttpPost httppost = new HttpPost(URL_UBICACIONES
						+ "?idCliente=" + idCliente + "&palabra="
						+ URLEncoder.encode(palabra));
				Log.e("palabra", palabra);
				Log.e("URL UB", URL_UBICACIONES + "?idCliente=" + idCliente
						+ "&palabra=" + URLEncoder.encode(palabra));

				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String result = null;
				try {
					// Any exception is swallowed and result stays null. When online, onPostExecute
					// then shows the error_conexion toast.
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					inputStream = entity.getContent();
					// json is UTF-8 by default
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						// Every line gets a trailing "\n". JSONObject ignores this whitespace when
						// parsing.
						sb.append(line + "\n");
	}
					result = sb.toString();
				} catch (Exception ex) {
				}

				finally {
					try {
						// The stream is closed in finally, so it is also closed when reading fails
						// partway through.
						if (inputStream != null)
							inputStream.close();
					} catch (Exception ex) {

					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				myJSON = result;
				// The list is rebuilt only if the check at the start of doInBackground passed and a
				// response came back; otherwise the previous list stays on screen.
				if (resultOnline) {
					if (myJSON != null) {
						showList();
					} else {
						UIHelper.ToastMessage(UbicacionesList.this, R.string.error_conexion);
					}
				} else {
					UIHelper.ToastMessage(UbicacionesList.this, "Internet inactivo", Toast.LENGTH_LONG);
				}
			}
		}
		

		// A new task is created on every call because an AsyncTask instance can run execute only
		// once.
		final GetDataJSON g = new GetDataJSON();
		g.execute();
	}

	// enviar la posicion GPS de la ubicacion
	public void getDataGPS() {

		class GetDataJSONGPS extends AsyncTask<String, Void, String> {

			// verificacion de Internet activo o no
			Boolean resultIsOnline = false;
						
			@Override
			protected String doInBackground(String... params) {
				
				if (isOnline()) {
					resultIsOnline = true;
					Log.e("Internet","activo");
				} else {
					resultIsOnline = false;
					Log.e("Internet","inactivo");
				}
				
				HttpClient httpclient = HttpClientBuilder.create().build();
				InputStream inputStream = null;
				String result = null;

				SharedPreferences settingslatlong = getSharedPreferences(
						"PREFERENCES", MODE_PRIVATE);

				// "0.0" is sent when no fix has ever been saved, and "1" when no location has been
				// picked.
				String latitud = settingslatlong.getString("idLatitud", "0.0");
				String longitud = settingslatlong.getString("idLongitud", "0.0");
				String idUbicacion = settingslatlong.getString("idUbicacion", "1");
				
				// The coordinates are the strings saved by mostrarPosicion, from
				// String.valueOf(double), for example "-12.0464". They are appended without
				// encoding.
				HttpPost httppost = new HttpPost(URL_UPDATE_GPS
						+ "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud);
				Log.e("URL GPS", URL_UPDATE_GPS
							+ "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud );
				Log.e("Latitud GET", latitud);
				Log.e("Longitud GET", longitud);
				
				httppost.setHeader("Content-type", "application/json");

				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					inputStream = entity.getContent();
					// json is UTF-8 by default
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception ex) {
				}

				finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception ex) {

					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				// The reply is only logged, never parsed. A failed request logs "null".
				if (resultIsOnline) {
				Log.e("Result GPS", String.valueOf(result));
				} else {
					UIHelper.ToastMessage(UbicacionesList.this, "Internet inactivo", Toast.LENGTH_LONG);
				}
			}
		}
		final GetDataJSONGPS g = new GetDataJSONGPS();
		g.execute();
	}

	// *************************************
	// COMIENZA LA CLASE LOCATION Y LOS DATOS DEL GPS
	// *************************************

	private void comenzarLocalizacion() {
		// Obtenemos una referencia a los servicios de localización del
		// sistema
		locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Obtenemos la última posición conocida
		Location loc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Mostramos la última posición conocida
		mostrarPosicion(loc);

		// Nos registramos para recibir actualizaciones de la posición
		locListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				mostrarPosicion(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.e("Provedor", "OFF");

			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.e("Provedor", "ON");
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i("", "Estado GPS: " + status);
				Log.e("Estado GPS", String.valueOf(status));
			}
		};

		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				30000, // 30seg
				0, // 0 metros
				locListener);
	}

	/**
	 * With a null fix nothing is written, so any coordinates saved earlier stay in place and
	 * getDataGPS sends those.
	 */
	private void mostrarPosicion(Location loc) {
		if (loc != null) {
			Log.i("", String.valueOf(loc.getLatitude() + " - "
					+ String.valueOf(loc.getLongitude())));
			Log.e("Latitud: ", String.valueOf(loc.getLatitude()));
			Log.e("Longitud: ", String.valueOf(loc.getLongitude()));
			// GUARDA LOS DATOS DE LA POSICION
			SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Stored as strings so getDataGPS can put them into its URL without formatting them
			// again.
			editor.putString("idLatitud", String.valueOf(loc.getLatitude()));
			editor.putString("idLongitud", String.valueOf(loc.getLongitude()));
			editor.commit();

		} else {
			Log.e("Latitud: ", "Sin datos");
			Log.e("Longitud: ", "Sin datos");

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops GPS updates once the activity is gone; locManager and locListener are both set
		// during onCreate.
		locManager.removeUpdates(locListener);
	}

	// CREAR Y SELECCIONAR MENU EN ACTIONBAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
		return true;
	}

	// SELECCION DE OPCIONES DEL MENU
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true, meaning the item is handled; only unhandled items take super's result.
		boolean result = true;
		Intent intent;

		switch (item.getItemId()) {
		// Returns to SupervisorActivity with CLEAR_TOP, the same way a row click does.
		case R.id.back:
			Log.i("ActionBar", "Atrás!");
			intent = new Intent(getApplicationContext(), SupervisorActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;
		
		// Both logout items start MainActivity with CLEAR_TOP, which finishes the activities above
		// it in the task.
		case R.id.logout:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;
		case R.id.logout_out:
			
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
		default:

			// Items not handled above are passed to the default Activity handling.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
