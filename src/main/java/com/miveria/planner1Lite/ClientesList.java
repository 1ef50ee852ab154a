/*
 * Shows a searchable list of clients fetched from URL_CLIENTES. Each change to the search text
 * starts a background POST that sends the text as the palabra query parameter. When the response
 * arrives, onPostExecute stores it in myJSON, and showList rebuilds clientesList and a new adapter
 * from its result array. Tapping a row saves that row's id and name as idCliente and nomCliente in
 * the PREFERENCES shared preferences, then opens the screen returned by siguientePantalla. Each
 * response replaces the list when it arrives.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Lista los clientes filtrados por el campo de búsqueda. Al elegir uno guarda idCliente y
 * nomCliente y abre la pantalla de sus ubicaciones.
 */
public class ClientesList extends Activity {

	/**
	 * Copied from EntradaVE when the class loads.
	 */
	static String URL_CLIENTES = EntradaVE.URL_CLIENTES;

	/**
	 * The response is an object whose result array holds items with id and nombre. TAG_ID and
	 * TAG_NAME also key each row map and the adapter's columns.
	 */
	private static final String TAG_RESULTS = "result";
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";

	/**
	 * Raw body of the latest finished request; it is null when that request failed.
	 */
	String myJSON;
	JSONArray clientes = null;
	/**
	 * Backing list of the adapter, refilled in place by showList.
	 */
	ArrayList<HashMap<String, String>> clientesList;

	EditText inputSearch;
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientes_list_view);

		ActionBar actionBar = getActionBar();
		// DISPLAY_SHOW_CUSTOM on its own turns off the title and home options, leaving only the
		// custom view set next.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_clientes);

		list = (ListView) findViewById(R.id.listView);
		clientesList = new ArrayList<HashMap<String, String>>();

		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke starts a new request.
				getData(String.valueOf(s));
			}
		});

		// An empty word loads the first list; it encodes to nothing, so the URL ends in
		// "?palabra=".
		getData("");
	}

	// Pantalla que se abre al elegir un cliente
	protected Class<?> siguientePantalla() { return UbicacionesList.class; }

	// mostrar lista de clientes
	protected void showList() {
		// After a failed request myJSON is null, and the list on screen stays as it was.
		if (myJSON == null) {
			return;
		}
		try {
			// If parsing throws after this line, the list holds only the rows read before the
			// error and no new adapter is set.
			clientesList.clear();
			JSONObject jsonObj = new JSONObject(myJSON);
			// getJSONArray throws JSONException when result is missing or not an array; the catch
			// below only prints it.
			clientes = jsonObj.getJSONArray(TAG_RESULTS);
			for (int i = 0; i < clientes.length(); i++) {
				JSONObject c = clientes.getJSONObject(i);

				HashMap<String, String> cliente = new HashMap<String, String>();
				cliente.put(TAG_ID, c.getString(TAG_ID));
				// The name is stored in upper case using the default locale, and that text is what
				// a tap later saves as nomCliente.
				cliente.put(TAG_NAME, c.getString(TAG_NAME).toUpperCase());
				clientesList.add(cliente);
			}

			// Every response builds a new adapter and click listener instead of updating the old
			// ones.
			ListAdapter adapter = new SimpleAdapter(ClientesList.this,
					clientesList, R.layout.list_item, new String[] { TAG_ID,
							TAG_NAME }, new int[] { R.id.id, R.id.name });
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The id and name are read back from the tapped row's TextViews, so they match
					// what is shown.
					TextView id_cliente = (TextView) view.findViewById(R.id.id);
					TextView nombre_cliente = (TextView) view.findViewById(R.id.name);
					Log.e("Cliente ID", id_cliente.getText().toString());

					CustomToast miToast = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
					miToast.show("Cliente: " + nombre_cliente.getText().toString());

					// Guardar Cliente en SharedPreferences
					SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("idCliente", id_cliente.getText().toString());
					editor.putString("nomCliente", nombre_cliente.getText().toString());
					// commit writes synchronously before the next screen starts, so that screen
					// can read idCliente and nomCliente at once.
					editor.commit();

					// Overriding siguientePantalla changes only this destination; the toast and
					// the saved preferences stay the same.
					Intent i = new Intent(ClientesList.this, siguientePantalla());
					startActivity(i);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// get de data de clientesList
	public void getData(final String palabra) {

		// Local class that captures palabra. A new instance is created on each call because an
		// AsyncTask can be executed only once.
		class GetDataJSON extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				HttpClient httpclient = HttpClientBuilder.create().build();
				// The one-argument URLEncoder.encode uses the platform default encoding and turns
				// spaces into +, so "san juan" is sent as palabra=san+juan.
				HttpPost httppost = new HttpPost(URL_CLIENTES + "?palabra="
						+ URLEncoder.encode(palabra));
				Log.e("URL CLIENTES", URL_CLIENTES + "?palabra=" + URLEncoder.encode(palabra));

				// The word travels in the query string; the POST has no body.
				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String result = null;
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					// Every line read gets a newline appended, so a non-null result always ends in
					// \n.
					inputStream = entity.getContent();
					// json is UTF-8 by default
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					// Any exception while executing or reading leaves result null, and
					// onPostExecute passes that null on through myJSON.
					result = sb.toString();
				} catch (Exception ex) {
				} finally {
					// The stream is closed on both paths once it was obtained.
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
				// onPostExecute runs on the UI thread, so showList can touch the views; each
				// finished request overwrites myJSON.
				myJSON = result;
				showList();
			}
		}

		GetDataJSON g = new GetDataJSON();
		// execute() queues the task on AsyncTask's default serial executor, so searches run one at
		// a time in the order they were started. The word comes from the captured palabra, not
		// from params.
		g.execute();
	}
}
