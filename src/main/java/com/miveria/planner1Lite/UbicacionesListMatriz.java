/*
 * Lets the user pick a location from a list fetched from the server and narrowed by a search
 * field, then records the pick. onCreate starts GPS updates, which save each fix's latitude and
 * longitude to the shared "PREFERENCES" store, and requests the unfiltered list. Each edit of the
 * search field sends a new request with the typed text. showList turns every response into rows.
 * Tapping a row stores its id and name in preferences, starts a background task that posts the
 * user/client/location assignment and the stored coordinates, then opens the next screen and
 * finishes this one.
 */
package com.miveria.planner1Lite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

public class UbicacionesListMatriz extends Activity
{
    /**
     * Keys read from the server JSON; TAG_ID and TAG_NAME are also the map keys of each row that
     * SimpleAdapter binds to the row views.
     */
    private static final String TAG_RESULTS = "result";
    private static final String TAG_ID ="id";
    private static final String TAG_NAME ="nombre";
    /**
     * These three URLs are copied from EntradaVE once, when this class is initialised.
     */
    static String URL_UBICACIONES = EntradaVE.URL_UBICACIONES;
    static String URL_UPDATE_GPS = EntradaVE.URL_UPDATE_GPS;
    static String URL_INSERTA_UBICACION_ = EntradaVE.URL_INSERTA_UBICACION;
    String myJSON;
    ListView list;
    ArrayAdapter<String> adapter_list;
    ListAdapter adapter;
    private LocationManager locManager;
    private LocationListener locListener;
    private ArrayList<String> array_sort = new ArrayList<String>();
    /**
     * Static, so it refers to the search field found by the most recent onCreate of any instance.
     */
    public static EditText inputSearch;
    /**
     * Cleared in place rather than replaced, so the adapter built in showList keeps pointing at
     * the same list object the text watcher empties.
     */
    ArrayList<HashMap<String, String>> ubicacionesList;
    int textlength = 0;
    JSONArray ubicaciones = null;
    /**
     * One shared helper, used by both insertar_gps and insertar_ubicacion.
     */
    static Httppostaux post = new Httppostaux();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubicaciones_list_view);

        //Custom ACTION BAR
        ActionBar actionBar = getActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the title and home icon are hidden and just the
        // custom layout below is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_ubicaciones);

        list = (ListView) findViewById(R.id.listView);
        ubicacionesList = new ArrayList<HashMap<String, String>>();

        inputSearch = (EditText) findViewById(R.id.inputSearch);

        // Every edit clears the list, tells the adapter, and starts a new request with the whole
        // text. Each response replaces the list when it arrives.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s_before, int start, int count, int after) {
                Log.e("CharSequence",String.valueOf(s_before));
                Log.e("CharSequence start",String.valueOf(start));
                Log.e("CharSequence after",String.valueOf(after));
                Log.e("CharSequence count",String.valueOf(count));
                ubicacionesList.clear();
            }

            @Override
            public void onTextChanged(CharSequence s_ontext, int start, int before, int count) {
                Log.e("ch CharSequence",String.valueOf(s_ontext));
                Log.e("ch CharSequence start",String.valueOf(start));
                Log.e("ch CharSequence before",String.valueOf(before));
                Log.e("ch CharSequence count",String.valueOf(count));

                ubicacionesList.clear();
            }

            @Override
            public void afterTextChanged(Editable s_after) {
                Log.e("Editable",String.valueOf(s_after));

                ubicacionesList.clear();
                // The adapter stays null until the first showList, and afterwards it is always a
                // SimpleAdapter; notifying it makes the now-empty list show at once, before the
                // new response arrives.
                if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();

                // The full current text is sent each time, e.g. typing "a" then "ab" sends
                // palabra=a and then palabra=ab, not just the added letter.
                getData(String.valueOf(s_after));

            }
        });


        //Localizacion
        comenzarLocalizacion();

        // comenzarLocalizacion runs first so that any last known fix is saved to preferences
        // before the GPS task that a pick starts reads it.
        getData("");
    }

    /**
     * Packs the three values as form pairs and hands them, with URL_UPDATE_GPS, to the shared post
     * helper.
     */
    public static void insertar_gps(String idUbicacion, String latitud, String longitud)
    {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idUbicacion",idUbicacion));
        nameValuePairs.add(new BasicNameValuePair("latitud",latitud));
        nameValuePairs.add(new BasicNameValuePair("longitud",longitud));

        post.getserverdata(nameValuePairs, URL_UPDATE_GPS);

        Log.e("URL de Conexion:", URL_UPDATE_GPS);
    }

    /**
     * Rebuilds the list from myJSON, which is expected to look like
     * {"result":[{"id":..,"nombre":..}]}. onPostExecute calls it only when a response came back.
     * On a parse error, the rows read so far stay in ubicacionesList.
     */
    protected void showList()
    {
        try
        {
            ubicacionesList.clear();

            // No response from the server: nothing to parse
            if (myJSON == null)
                return;

            JSONObject jsonObj = new JSONObject(myJSON);
            // getJSONArray throws if "result" is missing or not an array, so such a reply leaves
            // the list empty, as cleared above.
            ubicaciones = jsonObj.getJSONArray(TAG_RESULTS);

            for(int i=0; i<ubicaciones.length(); i++)
            {
                JSONObject c = ubicaciones.getJSONObject(i);
                String id = c.getString(TAG_ID);
                String name = c.getString(TAG_NAME);
                // Names are upper-cased only for display; the filtering itself is done by the
                // server from the palabra parameter.
                name = name.toUpperCase();

                HashMap<String,String> ubicacion = new HashMap<String, String>();

                ubicacion.put(TAG_ID, id);
                ubicacion.put(TAG_NAME, name);

                ubicacionesList.add(ubicacion);
            }

            // A new adapter is built for each response, binding the id to R.id.id and the name to
            // R.id.name in list_item.
            ListAdapter adapter = new SimpleAdapter(
                    UbicacionesListMatriz.this, ubicacionesList, R.layout.list_item,
                    new String[]{TAG_ID,TAG_NAME},
                    new int[]{R.id.id, R.id.name}
            );

            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    HashMap itemAtPosition = (HashMap) parent.getItemAtPosition(position);

                    // Id and name are read back from the tapped row's text views, so the stored
                    // name is the upper-cased form shown on screen.
                    TextView id_ubicacion = (TextView) view.findViewById(R.id.id);
                    TextView nombre_ubicacion = (TextView) view.findViewById(R.id.name);

                    Log.e("Ubicacion ID", id_ubicacion.getText().toString());
                    Log.e("Nombre Ubicacion", nombre_ubicacion.getText().toString());

                    CustomToast miToast = new CustomToast(getApplicationContext(),Toast.LENGTH_LONG);
                    miToast.show("Ubicación: "+nombre_ubicacion.getText().toString());

                    // commit writes synchronously, so SupervisorActivity
                    // sees both values when it starts.
                    SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("idUbicacion",id_ubicacion.getText().toString());
                    editor.putString("nomUbicacion",nombre_ubicacion.getText().toString());
                    editor.commit();
                    // Runs after commit so its background read of idUbicacion already sees the
                    // value just tapped.
                    getDataGPS();

                    // siguientePantalla picks the target; with CLEAR_TOP, if that activity is
                    // already in the back stack, the activities above it are removed instead of
                    // stacking a new copy.
                    Intent i = new Intent(UbicacionesListMatriz.this,siguientePantalla());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /** Pantalla que abre el toque de una fila. */
    protected Class<?> siguientePantalla()
    {
        // Default target; a subclass can override siguientePantalla to send the tap elsewhere.
        return SupervisorActivity.class;
    }

    /**
     * Each call builds and starts a new background task that fetches the list filtered by palabra;
     * an empty string asks for the unfiltered list.
     */
    public void getData(String palabra)
    {
        class GetDataJSON extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground(String... params)
            {
                SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                // If no client was ever saved, "0" is sent as idCliente.
                String idCliente = settings.getString("idCliente","0");

                HttpClient httpclient = HttpClientBuilder.create().build();
                // All parameters travel in the query string and the POST has no body; palabra is
                // URL-encoded (e.g. "la paz" becomes "la+paz"), while idCliente is added as
                // stored.
                HttpPost httppost = new HttpPost(URL_UBICACIONES + "?idCliente=" + idCliente + "&palabra="+ URLEncoder.encode(palabra));

                Log.e("palabra", palabra);
                Log.e("URL UB",URL_UBICACIONES + "?idCliente=" + idCliente + "&palabra="+ URLEncoder.encode(palabra));

                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                String result = null;

                // Any network or read failure leaves result null, which onPostExecute reports while
                // the list stays. Non-200 responses are still read and parsed.
                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();

                    // json is UTF-8 by default
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Every line gets a trailing newline, which JSONObject ignores as
                        // whitespace when showList parses it.
                        sb.append(line + "\n");
                    }

                    result = sb.toString();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    try
                    {
                        if (inputStream != null)
                            inputStream.close();
                    }
                    catch (Exception squish)
                    {
                    }
                }
                // Null here means the request or the read failed; any body that was read, whatever
                // the status code, is returned as text.
                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // A null result is stored too, but showList is skipped and a connection-error
                // toast is shown instead, leaving whatever rows the list already held.
                myJSON=result;
                if (myJSON != null) {
                    showList();
                } else {
                    UIHelper.ToastMessage(UbicacionesListMatriz.this, R.string.error_conexion);
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    public void insertar_ubicacion(String idUsuario, String idCliente, String idUbicacion)
    {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id",idUsuario));
        nameValuePairs.add(new BasicNameValuePair("idCliente",idCliente));
        nameValuePairs.add(new BasicNameValuePair("idUbicacion",idUbicacion));

        post.getserverdata(nameValuePairs, URL_INSERTA_UBICACION_);

        Log.e("URL de Conexion:", URL_INSERTA_UBICACION_);
    }

    /**
     * Starts a background task that first posts the user/client/location assignment and then sends
     * the stored coordinates for the chosen location; the reply is only logged.
     */
    public void getDataGPS()
    {
        class GetDataJSONGPS extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground(String... params)
            {
                HttpClient httpclient = HttpClientBuilder.create().build();

                InputStream inputStream = null;
                String result = null;

                SharedPreferences settingslatlong = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                // Defaults apply when nothing was saved: coordinates "0.0", location "1", client
                // and user "0"; so with no GPS fix yet the server gets 0.0, 0.0.
                String latitud = settingslatlong.getString("idLatitud", "0.0");
                String longitud = settingslatlong.getString("idLongitud", "0.0");
                String idUbicacion = settingslatlong.getString("idUbicacion", "1");
                String idCliente = settingslatlong.getString("idCliente","0");
                String usuarioMatriz = settingslatlong.getString("usuarioMatriz","0");

                // Called inside doInBackground, so the assignment post also runs off the UI
                // thread, before the GPS request below.
                insertar_ubicacion(usuarioMatriz, idCliente, idUbicacion);

                // The coordinates are the strings mostrarPosicion saved, e.g.
                // idUbicacion=7&latitud=19.43&longitud=-99.13, appended without further encoding.
                HttpPost httppost = new HttpPost(URL_UPDATE_GPS +"?idUbicacion="+idUbicacion+"&latitud="+latitud+"&longitud="+longitud);
                Log.e("URL GPS", URL_UPDATE_GPS +"?idUbicacion="+idUbicacion+"&latitud="+latitud+"&longitud="+longitud);
                Log.e("Latitud GET",latitud);
                Log.e("Longitud GET",longitud);

                httppost.setHeader("Content-type", "application/json");

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();

                    // json is UTF-8 by default
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    result = sb.toString();
                }
                catch (Exception e) {
                }
                finally {
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // The GPS reply, or "null" on failure, is only written to the log; nothing else
                // acts on it.
                Log.e("Result GPS", String.valueOf(result));
            }
        }
        GetDataJSONGPS g = new GetDataJSONGPS();
        g.execute();
    }

    /**
     * Saves the last cached GPS fix at once, then registers a listener so each later fix
     * overwrites the stored coordinates.
     */
    private void comenzarLocalizacion()
    {
        //Obtenemos una referencia al LocationManager
        locManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        //Obtenemos la última posición conocida
        Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        //Mostramos la última posición conocida
        mostrarPosicion(loc);

        //Nos registramos para recibir actualizaciones de la posición
        locListener = new LocationListener() {
            public void onLocationChanged(Location location)
            {
                mostrarPosicion(location);
            }
            @SuppressLint("LongLogTag")
            public void onProviderDisabled(String provider)
            {
                Log.e("Provedor","OFF");
            }
            @SuppressLint("LongLogTag")
            public void onProviderEnabled(String provider)
            {
                Log.e("Provedor","ON");
            }
            @SuppressLint("LongLogTag")
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                Log.i("", "Estado GPS: " + status);
                Log.e("Estado GPS",String.valueOf(status));
            }
        };
        // Asks for updates at most every 30000 ms with no minimum distance; being registered from
        // onCreate, callbacks arrive on the main thread.
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,30000, 0, locListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the listener so it stops writing preferences once the activity is gone;
        // locManager is always set, since onCreate calls comenzarLocalizacion.
        locManager.removeUpdates(locListener);
    }

    @SuppressLint("LongLogTag")
    private void mostrarPosicion(Location loc)
    {
        // Without a fix nothing is written, so coordinates saved earlier, or the "0.0" defaults in
        // getDataGPS, stay in use.
        if(loc != null)
        {
            Log.i("", String.valueOf("" + (loc.getLatitude()) + " - "+ loc.getLongitude()));
            Log.e("Latitud: ", String.valueOf(loc.getLatitude()));
            Log.e("Longitud: ", String.valueOf(loc.getLongitude()));

            //Guardar Latitud y Longitud
            SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("idLatitud",String.valueOf(loc.getLatitude()));
            editor.putString("idLongitud",String.valueOf(loc.getLongitude()));
            // commit writes synchronously, so a GPS task started right after a fix reads the new
            // values.
            editor.commit();
        }
        else
        {
            Log.e("Latitud: ", "Sin datos");
            Log.e("Longitud: ", "Sin datos");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        switch (item.getItemId())
        {
            // Back always opens SupervisorActivity, whatever siguientePantalla returns, clearing
            // the activities above it if it is already in the stack.
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                Intent intentBack = new Intent(getApplicationContext(),SupervisorActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                finish();
                return true;
            // Logout returns to MainActivity with CLEAR_TOP and closes this screen; stored
            // preferences are left as they are.
            case R.id.logout:
                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            case R.id.logout_out:
                Intent intentOut = new Intent(getApplicationContext(),MainActivity.class);
                intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentOut);
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
