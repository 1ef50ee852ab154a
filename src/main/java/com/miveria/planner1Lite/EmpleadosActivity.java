/*
 * Lists employees fetched from URL_GET_USUARIOS and filters them by name on the server. Every
 * change in the search box starts a new background POST with the text as the palabra parameter.
 * Each finished response is stored in myJSON, and showList rebuilds empleadosList and the adapter
 * from it. Tapping a row opens a dialog whose two choices start AsignacionAlias or ImageSingleView
 * with the employee id.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * Lista de empleados (buscar por nombre). Al elegir uno se abre AsignacionAlias ("idUsuario") o
 * ImageSingleView ("id") con el id del empleado.
 */
public class EmpleadosActivity extends Activity {
	static String URL_GET_USUARIOS = EntradaVE.URL_GET_USUARIOS;

	/**
	 * Raw body of the latest finished response; null when that request or its read threw.
	 */
	String myJSON;
	private static final String TAG_RESULTS = "result";
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "nombre";
	private static final String TAG_ALIAS = "alias";

	JSONArray empleados = null;
	ArrayList<HashMap<String, String>> empleadosList;

	EditText inputSearch;
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usuarios_list_view);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_empleados);

		list = (ListView) findViewById(R.id.listView);
		empleadosList = new ArrayList<HashMap<String, String>>();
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
				// Fires on every keystroke, so each character starts its own request. Responses
				// may finish out of order, and the last one to arrive decides the list shown.
				getData(String.valueOf(s));
			}
		});

		// First load sends an empty palabra, giving a query string that ends in "?palabra=".
		getData("");
	}

	// mostrar lista de empleados
	protected void showList() {
		// A failed request leaves myJSON null, and the list on screen stays as it was.
		if (myJSON == null) {
			return;
		}
		try {
			// Cleared first so that positions in empleadosList line up with the adapter rows the
			// click listener indexes.
			empleadosList.clear();
			JSONObject jsonObj = new JSONObject(myJSON);
			empleados = jsonObj.getJSONArray(TAG_RESULTS);
			for (int i = 0; i < empleados.length(); i++) {
				JSONObject c = empleados.getJSONObject(i);
				HashMap<String, String> empleado = new HashMap<String, String>();
				// getString throws if id, nombre or alias is missing, which stops the loop at that
				// entry and skips the adapter update.
				empleado.put(TAG_ID, c.getString(TAG_ID));
				empleado.put(TAG_NAME, c.getString(TAG_NAME));
				empleado.put(TAG_ALIAS, c.getString(TAG_ALIAS));
				empleadosList.add(empleado);
			}

			ListAdapter adapter = new SimpleAdapter(EmpleadosActivity.this, empleadosList,
					R.layout.list_item_empleados, new String[] { TAG_ID, TAG_NAME, TAG_ALIAS },
					new int[] { R.id.id, R.id.name, R.id.alias });
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes empleadosList directly, because the adapter was built from
					// this same list.
					HashMap<String, String> empleado = empleadosList.get(position);
					final String idEmpleado = empleado.get(TAG_ID);
					Log.e("Empleado ID", idEmpleado);
					// Asignar alias o ver la huella del empleado
					new AlertDialog.Builder(EmpleadosActivity.this)
							.setTitle(empleado.get(TAG_NAME))
							.setItems(new String[] { "Asignar alias", "Ver huella" }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i;
									// which is the index in the items array: 0 is "Asignar alias",
									// 1 is "Ver huella".
									if (which == 0) {
										i = new Intent(EmpleadosActivity.this, AsignacionAlias.class);
										// The two target screens read the id under different extra
										// keys: idUsuario here and id below.
										i.putExtra("idUsuario", idEmpleado);
									} else {
										i = new Intent(EmpleadosActivity.this, ImageSingleView.class);
										i.putExtra("id", idEmpleado);
									}
									startActivity(i);
								}
							})
							.show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// get de data de empleadosList
	public void getData(final String palabra) {

		class GetDataJSON extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				HttpClient httpclient = HttpClientBuilder.create().build();
				// The search text travels URL-encoded in the query string and the POST has no
				// body; for example "ana maria" becomes palabra=ana+maria.
				HttpPost httppost = new HttpPost(URL_GET_USUARIOS + "?palabra=" + URLEncoder.encode(palabra));
				Log.e("URL Empleados", URL_GET_USUARIOS + "?palabra=" + URLEncoder.encode(palabra));
				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String result = null;
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					inputStream = entity.getContent();
					// Lines are rejoined, each with a trailing newline, which the JSON parser
					// ignores as whitespace.
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception ex) {
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception ex) {
					}
				}
				// Stays null whenever execute or the read threw, because the catch swallows the
				// error; showList then leaves the list untouched.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the UI thread, so showList may touch the ListView.
				myJSON = result;
				showList();
			}
		}

		// A new task per call, because an AsyncTask instance can execute only once.
		final GetDataJSON g = new GetDataJSON();
		g.execute();
	}
}
