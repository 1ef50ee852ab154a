/*
 * Shows a location's attendance records fetched as JSON from a server, and fetches them again on
 * every edit of the search box. getData runs a background task that checks connectivity and posts
 * the search word plus the idUbicacion and horas extras of the launching intent. It reads the
 * reply into myJSON, and onPostExecute then calls showList to parse it. showList refills the
 * shared asistenciasList, which backs the ListView's SimpleAdapter. showList depends on myJSON
 * having been set first.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView.OnItemClickListener;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaAsistenciasUbicacion extends Activity {

	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";
	private static final String TAG_FECHA_HORA = "fecha_hora";
	private static final String TAG_STATUS_ASISTENCIA = "status_asistencia";

	private static final String TAG_RESULTS = "result";
	/**
	 * Copied from EntradaVE's static field when this class is initialised.
	 */
	static String URL_ASISTENCIAS_UBICACION = EntradaVE.URL_ASISTENCIAS_UBICACION;

	static Httppostaux post;

	ListAdapter adapter;
	ArrayAdapter<String> adapter_list;
	ArrayList<HashMap<String, String>> asistenciasList;
	ListView list;
	String myJSON;
	private ArrayList<String> array_sort = new ArrayList<String>();
	int textlength = 0;

	JSONArray asistencias = null;
	public static EditText inputSearch;
	String idUbicacion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubicaciones_list_view);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_lista_asistencias_ubicacion);

		list = (ListView) findViewById(R.id.listView);
		asistenciasList = new ArrayList<HashMap<String, String>>();

		inputSearch = (EditText) findViewById(R.id.inputSearch);

		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Abstract Method of
				// TextWatcher Interface.

				Log.e("ch CharSequence", String.valueOf(s));
				Log.e("ch CharSequence start", String.valueOf(start));
				Log.e("ch CharSequence before", String.valueOf(before));
				Log.e("ch CharSequence count", String.valueOf(count));
				// The adapter is built on this same list, so clearing it (afterTextChanged tells the
				// adapter) empties the rows until a new response is parsed.
				asistenciasList.clear();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				Log.e("CharSequence", String.valueOf(s));
				Log.e("CharSequence start", String.valueOf(start));
				Log.e("CharSequence after", String.valueOf(after));
				Log.e("CharSequence count", String.valueOf(count));
				asistenciasList.clear();
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("Editable", String.valueOf(s));
				asistenciasList.clear();
				// The only adapter ever set is the SimpleAdapter from showList; notifying it keeps
				// the ListView's row count in step with the just-emptied backing list.
				if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
				// Each edit starts its own request, so the rows shown come from whichever task
				// finishes last.
				ListaAsistenciasUbicacion.this.getData(String.valueOf(s));

			}
		});

		// The first load uses an empty search word.
		this.getData("");

	}

	public boolean isOnline() {
		getApplicationContext();
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and Wi-Fi are checked. Either one being connected or
		// connecting counts as online. A type the device lacks (no info for it) counts as
		// disconnected.
		NetworkInfo.State movil = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifi = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_WIFI);
		// For example, mobile DISCONNECTED with Wi-Fi CONNECTED returns true, because any
		// connected or connecting type wins.
		if (movil == NetworkInfo.State.CONNECTED
				|| movil == NetworkInfo.State.CONNECTING
				|| wifi == NetworkInfo.State.CONNECTING
				|| wifi == NetworkInfo.State.CONNECTED) {
			// if there is connection
			return true;
		} else if (movil == NetworkInfo.State.DISCONNECTED
				|| wifi == NetworkInfo.State.DISCONNECTED) {
			// if no connection
			return false;
		}
		// Reached when neither type is connected, connecting or disconnected, such as both
		// SUSPENDED or UNKNOWN.
		return false;
	}

	protected void showList() {
		try {
			// Clearing first stops a repeated response from appending duplicate rows.
			asistenciasList.clear();
			// myJSON must be non-null here; onPostExecute only calls this after checking that.
			JSONObject jsonObj = new JSONObject(myJSON);

			asistencias = jsonObj.getJSONArray(TAG_RESULTS);

			// A record missing any of the four keys throws, which ends parsing at that record and
			// skips setting a new adapter.
			for (int i = 0; i < asistencias.length(); i++) {
				JSONObject c = asistencias.getJSONObject(i);
				String id = c.getString(TAG_ID);
				// Name, date-time and status are upper-cased for display; the id is kept as
				// received.
				String name = c.getString(TAG_NAME).toUpperCase();
				String fecha_hora = c.getString(TAG_FECHA_HORA).toUpperCase();
				String status_asistencia = c.getString(TAG_STATUS_ASISTENCIA).toUpperCase();

				HashMap<String, String> asistencia = new HashMap<String, String>();

				asistencia.put(TAG_ID, id);
				asistencia.put(TAG_NAME, name);
				asistencia.put(TAG_FECHA_HORA, fecha_hora);
				asistencia.put(TAG_STATUS_ASISTENCIA, status_asistencia);

				asistenciasList.add(asistencia);
			}

			// The key and view-id arrays pair up by position, so TAG_ID fills R.id.id, TAG_NAME
			// fills R.id.name, and so on; each call builds a new adapter over the same list.
			ListAdapter adapter = new SimpleAdapter(this, asistenciasList, R.layout.list_asistencias_ubicacion,
					new String[] { TAG_ID, TAG_NAME, TAG_FECHA_HORA, TAG_STATUS_ASISTENCIA }, new int[] { R.id.id,
							R.id.name, R.id.fecha_hora, R.id.status_asistencia });

			list.setAdapter(adapter);

			// Set again on each successful parse, replacing the earlier listener.
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					HashMap<String, String> itemAtPosition = (HashMap<String, String>) parent
							.getItemAtPosition(position);

					// The toast text is read from the tapped row's views rather than from the row
					// map.
					TextView id_ubicacion = (TextView) view.findViewById(R.id.id);

					TextView nombre_ubicacion = (TextView) view.findViewById(R.id.name);

					Log.e("Usuario ID", id_ubicacion.getText().toString());
					Log.e("Nombre Usuario", nombre_ubicacion.getText().toString());

					CustomToast miToast = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
					miToast.show(nombre_ubicacion.getText().toString());
				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void getData(final String palabra) {

		// A local class so the background work can capture palabra.
		class GetDataJSON extends AsyncTask<String, Void, String> {

			/**
			 * Written in doInBackground and read in onPostExecute to choose which message or list
			 * to show.
			 */
			Boolean resultOnline = false;

			@Override
			protected String doInBackground(String... params) {

				// The request is still attempted when offline; the flag only affects what
				// onPostExecute does.
				if (isOnline()) {
					resultOnline = true;
					Log.e("Internet", "activo");
				} else {
					resultOnline = false;
					Log.e("Internet", "inactivo");

				}

				// Both values come from extras of the Intent that started this activity.
				Intent intent = getIntent();

				String idUbicacion = intent.getStringExtra("idUbicacion");
				Log.e("get idUbicacion", idUbicacion);

				String horas = intent.getStringExtra("horas");
				Log.e("get horas", horas);

				HttpClient httpclient;
				HttpPost httppost;

				httpclient = HttpClientBuilder.create().build();
				// The parameters travel in the query string with no request body; only palabra is
				// URL-encoded (for example "ana maria" becomes "ana+maria"), while idUbicacion and
				// horas are appended as they are.
				httppost = new HttpPost(URL_ASISTENCIAS_UBICACION + "?palabra=" + URLEncoder.encode(palabra)
						+ "&idUbicacion=" + idUbicacion + "&horas=" + horas);
				Log.e("palabra", palabra);
				Log.e("URL ASISTENCIAS", URL_ASISTENCIAS_UBICACION + "?palabra=" + URLEncoder.encode(palabra)
						+ "&idUbicacion=" + idUbicacion + "&horas=" + horas);

				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String result = null;
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					inputStream = entity.getContent();
					// The reply is decoded as UTF-8 and rebuilt line by line, each line followed
					// by "\n".
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception e) {
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception squish) {
					}
				}
				return result;

			}

			@Override
			protected void onPostExecute(String result) {
				myJSON = result;
				// Offline shows "Internet inactivo" whatever came back; online with no body shows
				// error_conexion; otherwise the list is rebuilt.
				if (resultOnline) {
					if (myJSON != null) {
						showList();
					} else {
						UIHelper.ToastMessage(ListaAsistenciasUbicacion.this, R.string.error_conexion);
					}
				} else {
					UIHelper.ToastMessage(ListaAsistenciasUbicacion.this, "Internet inactivo", Toast.LENGTH_LONG);

				}
			}
		}
		GetDataJSON g = new GetDataJSON();
		g.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {

		// Returns to SupervisorActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in
		// the task and closes the activities above it.
		case R.id.back: {

			Log.i("ActionBar", "Atrás!");

			Intent intent = new Intent(getApplicationContext(), SupervisorActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			result = true;
			break;
		}
		// Opens MainActivity like logout, but returns the superclass's answer instead of true.
		case R.id.logout_out: {

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			result = super.onOptionsItemSelected(item);
			break;
		}

		case R.id.logout: {

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			result = true;
			break;
		}
		// Unhandled items are passed to the superclass.
		default:

			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

}
