/*
 * Fetches the visitor list and shows it. onCreate sets a custom action bar and prepares the list,
 * then getData runs an AsyncTask that posts to URL_VISITANTES_REGISTRO and reads the whole reply
 * as text. Back on the main thread, onPostExecute stores the reply in myJSON and calls showList.
 * showList turns each entry of the "result" array into a map of five strings and binds those maps
 * to row views. A failed request shows a connection message instead.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Lista de visitantes registrados. Al tocar uno se abre VisitantesRegistroHoras con su clave.
 */
public class VisitantesRegistro extends Activity {

    private static final String TAG_RESULTS = "result";
    private static final String TAG_CLAVE = "clave";
    private static final String TAG_FECHA_HORA = "fecha_hora";
    private static final String TAG_COMENTARIO = "comentario";
    private static final String TAG_HORA_ENTRADA_REAL = "hora_entrada_real";
    private static final String TAG_HORA_SALIDA_REAL = "hora_salida_real";

    /**
     * Copied once when this class is initialized, so a later change to
     * EntradaVE.URL_VISITANTES_REGISTRO doesn't reach this field.
     */
    static String URL_VISITANTES_REGISTRO = EntradaVE.URL_VISITANTES_REGISTRO;

    /**
     * Raw reply text, set by onPostExecute just before showList parses it.
     */
    String myJSON;
    ListView list;
    JSONArray visitantes = null;
    ArrayList<HashMap<String, String>> visitantesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitantes_registro);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_visitantes_registro);

        list = (ListView) findViewById(R.id.listView);
        // list and visitantesList must exist before getData, since onPostExecute fills them later
        // on the main thread.
        visitantesList = new ArrayList<HashMap<String, String>>();

        getData();
    }

    /**
     * Each entry needs all five keys. A missing key throws JSONException, which ends parsing
     * before the adapter is set, so the screen shows no rows.
     */
    protected void showList() {
        try {
            JSONObject jsonObj = new JSONObject(myJSON);
            visitantes = jsonObj.getJSONArray(TAG_RESULTS);

            for (int i = 0; i < visitantes.length(); i++) {
                JSONObject c = visitantes.getJSONObject(i);

                HashMap<String, String> visitante = new HashMap<String, String>();
                // getString turns a JSON number into text, for example 12 becomes "12".
                visitante.put(TAG_CLAVE, c.getString(TAG_CLAVE));
                visitante.put(TAG_FECHA_HORA, c.getString(TAG_FECHA_HORA));
                visitante.put(TAG_COMENTARIO, c.getString(TAG_COMENTARIO));
                visitante.put(TAG_HORA_ENTRADA_REAL, c.getString(TAG_HORA_ENTRADA_REAL));
                visitante.put(TAG_HORA_SALIDA_REAL, c.getString(TAG_HORA_SALIDA_REAL));

                visitantesList.add(visitante);
            }

            // SimpleAdapter copies each map value into the view at the same index: clave into
            // R.id.clave, fecha_hora into R.id.fecha_hora, and so on. Both arrays must therefore
            // stay in the same order.
            ListAdapter adapter = new SimpleAdapter(
                    VisitantesRegistro.this, visitantesList, R.layout.list_item_visitante,
                    new String[]{TAG_CLAVE, TAG_FECHA_HORA, TAG_COMENTARIO, TAG_HORA_ENTRADA_REAL, TAG_HORA_SALIDA_REAL},
                    new int[]{R.id.clave, R.id.fecha_hora, R.id.comentario, R.id.hora_entrada_real, R.id.hora_salida_real}
            );
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // SimpleAdapter returns the list element itself, so this is the map built in
                    // showList for that row.
                    HashMap<String, String> visitante = (HashMap<String, String>) parent.getItemAtPosition(position);
                    Log.e("Clave visitante", visitante.get(TAG_CLAVE));

                    Intent i = new Intent(VisitantesRegistro.this, VisitantesRegistroHoras.class);
                    // The visitor's key travels as the "clave" string extra.
                    i.putExtra("clave", visitante.get(TAG_CLAVE));
                    startActivity(i);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getData() {
        // A local AsyncTask, so the network call runs off the main thread and its result returns
        // to the main thread in onPostExecute.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                HttpClient httpclient = HttpClientBuilder.create().build();
                HttpPost httppost = new HttpPost(URL_VISITANTES_REGISTRO);
                Log.e("URL VISITANTES", URL_VISITANTES_REGISTRO);
                // The POST carries no entity; only the header names JSON.
                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                String result = null;
                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    // The 8-character buffer only affects read chunking. Each line is appended
                    // with "\n", which the JSON parser treats as whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                } catch (Exception e) {
                } finally {
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                // Any exception, including having no connection, leaves result null. A reply with
                // any status code is returned as text.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the request failed, so the user sees the connection message
                // instead of a list.
                if (result != null) {
                    myJSON = result;
                    Log.e("ShowListResult", result);
                    showList();
                } else {
                    Toast.makeText(VisitantesRegistro.this, "Se necesita una conexión activa a Internet.", Toast.LENGTH_LONG).show();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }
}
