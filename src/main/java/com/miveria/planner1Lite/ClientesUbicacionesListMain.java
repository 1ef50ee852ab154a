/*
 * Lists client locations near the device and lets the user pick one. onCreate asks for location
 * permission or starts location updates. The first fix stores the coordinates in latLngSupervisor
 * and calls getData with an empty word, and each later edit of the search field calls getData with
 * the field's text. getData sends a background POST whose query carries the client id from the
 * "PREFERENCES" store, the word and the coordinates; the reply goes into myJSON, and showList
 * turns it into rows. Tapping a row may check its distance against a fence read from the same
 * preferences, then saves the choice there and returns to MainActivity.
 */
package com.miveria.planner1Lite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.google.android.gms.maps.model.LatLng;
import com.miveria.planner1Lite.library.Httppostaux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener, so the same instance is both registered with and
 * removed from the LocationManager.
 */
public class ClientesUbicacionesListMain extends Activity implements LocationListener {

    /**
     * Keys read from each element of the "result" array. TAG_ID, TAG_CLIENTE, TAG_NAME and
     * TAG_DISTANCIA are also the SimpleAdapter's column keys, so renaming one changes both parsing
     * and binding.
     */
    private static final String TAG_RESULTS = "result";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "nombre";
    private static final String TAG_LATITUD = "latitud";
    private static final String TAG_CLIENTE = "cliente";
    private static final String TAG_LONGITUD = "longitud";
    private static final String TAG_DISTANCIA = "distancia";

    private LocationManager locationManager;

    /**
     * The last parsed "result" array, replaced by each showList.
     */
    JSONArray ubicaciones = null;
    /**
     * Rows backing the adapter, one map per location holding the six TAG_ keys. showList fills it,
     * the click handler reads it by position, and the text watcher empties it.
     */
    ArrayList<HashMap<String, String>> ubicacionesList;
    ListView list;
    ListAdapter adapter;
    /**
     * Held in a static field, so it refers to the field of the most recently created instance of
     * this screen.
     */
    public static EditText inputSearch;
    ArrayAdapter<String> adapter_list;
    private ArrayList<String> array_sort=new ArrayList<String>();

    /**
     * Raw body of the last completed request, or null when it failed; showList parses it.
     */
    String myJSON;
    /**
     * Null until the first fix. getData builds its query from it, which is why the text watcher
     * sends nothing while it is null.
     */
    private LatLng latLngSupervisor;
    static Httppostaux post;

    /**
     * Matched in onRequestPermissionsResult to recognise the location permission answer.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 6;


    /**
     * Endpoint copied from EntradaVE when this class is loaded.
     */
    static String URL_UBICACIONES_CERCANAS = EntradaVE.URL_UBICACIONES_CERCANAS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubicaciones_list_view);

        ActionBar actionBar = getActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the title and home views are hidden and only the
        // custom layout shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_ubicaciones);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        todoQueVerConGps();

        list = (ListView)findViewById(R.id.listView);
        ubicacionesList = new ArrayList<HashMap<String, String>>();

        inputSearch = (EditText) findViewById(R.id.inputSearch);

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("CharSequence", String.valueOf(s));
                Log.e("CharSequence start", String.valueOf(start));
                Log.e("CharSequence after", String.valueOf(after));
                Log.e("CharSequence count", String.valueOf(count));

                // All three callbacks empty the backing list on every edit, and afterTextChanged
                // tells the adapter. The list is rebuilt only when the request it starts finishes.
                ubicacionesList.clear();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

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
                // The adapter is null until the first showList. The cast holds because showList
                // only ever sets a SimpleAdapter.
                if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();

                // Every keystroke starts a new request carrying the whole current text. An empty
                // field sends an empty search word. Before the first fix there are no coordinates
                // to send; the fix then loads the list.
                if (latLngSupervisor != null) getData(String.valueOf(s));

            }
        });

    }

    /**
     * Checks the mobile and Wi-Fi networks. A network that is only
     * connecting also counts as online. A type the device lacks (no info for it, e.g. no mobile
     * radio on a Wi-Fi-only tablet) counts as disconnected.
     */
    public boolean isOnline() {
        // Starts false. For example, mobile DISCONNECTED and Wi-Fi CONNECTED gives true, and no
        // info for either type gives false.
        boolean status=false;
        ConnectivityManager connec =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo.State movil = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifi = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_WIFI);
        if ( movil == NetworkInfo.State.CONNECTED ||
                movil == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTED ) {
            status= true;
        }else {
            // Any state other than connected or connecting on both types leaves status false,
            // whichever branch runs.
            if( movil == NetworkInfo.State.DISCONNECTED ||
                    wifi == NetworkInfo.State.DISCONNECTED )
                status= false;
        }
        return status;
    }

    protected void showList(){
        try {

            // Clearing first makes a new reply replace the rows instead of adding to them.
            ubicacionesList.clear();

            JSONObject jsonObj = new JSONObject(myJSON);
            // If the reply is not an object with a "result" array, the JSONException skips the
            // rest. The backing list is then left empty and the adapter is not rebuilt.
            ubicaciones = jsonObj.getJSONArray(TAG_RESULTS);

            for(int i=0 ;i<ubicaciones.length() ;i++){
                JSONObject c = ubicaciones.getJSONObject(i);
                // getString throws if any of the six keys is missing. That stops the loop: earlier
                // rows stay in the backing list, but no new adapter is set.
                String id = c.getString(TAG_ID);
                // Uppercased with the default locale before display and before being saved on
                // selection.
                final String name = c.getString(TAG_NAME).toUpperCase();
                String cliente = c.getString(TAG_CLIENTE);
                String latitud = c.getString(TAG_LATITUD);
                String longitud = c.getString(TAG_LONGITUD);
                String distancia = c.getString(TAG_DISTANCIA);

                // Two decimals with Locale.US, so the separator is always a dot; the click handler
                // parses this text back. Example: "0.1534" becomes "0.15 Km".
                String distanciaFormat = String.format(Locale.US, "%.2f", Double.parseDouble(distancia))+ " Km";

                Log.e("Distancia", distanciaFormat);


                HashMap<String,String> ubicacion = new HashMap<String,String>();

                ubicacion.put(TAG_ID,id);
                ubicacion.put(TAG_NAME,name);
                ubicacion.put(TAG_CLIENTE,cliente);
                ubicacion.put(TAG_LATITUD,latitud);
                ubicacion.put(TAG_LONGITUD,longitud);
                ubicacion.put(TAG_DISTANCIA,distanciaFormat);

                ubicacionesList.add(ubicacion);
            }

            // A new adapter is built on each reply. It binds id, client, name and formatted
            // distance into the row layout; latitude and longitude are kept only in the map.
            ListAdapter adapter = new SimpleAdapter(
                    this, ubicacionesList, R.layout.list_item_servicios,
                    new String[]{TAG_ID, TAG_CLIENTE, TAG_NAME, TAG_DISTANCIA},
                    new int[]{R.id.id, R.id.cliente, R.id.name, R.id.distancia}
            );

            list.setAdapter(adapter);

            // The listener is set again on each reply and reads the same list the adapter shows,
            // so positions line up.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id){

                    // The map supplies the coordinates, which the row does not show.
                    HashMap<String, String> ubicacion = ubicacionesList.get(position);

                    final TextView id_ubicacion = (TextView) view.findViewById(R.id.id);
                    final TextView nombre_ubicacion = (TextView) view.findViewById(R.id.name);
                    final TextView distancia_servicio = (TextView) view.findViewById(R.id.distancia);

                    // The distance comes back from the row text, e.g. "0.15 Km" becomes "0.15" and
                    // then 0.15. The fence is therefore checked against the rounded value.
                    String distanciaServicio = distancia_servicio.getText().toString();
                    distanciaServicio = distanciaServicio.replace("Km", "").trim();
                    Double distanciaServicioDecimal = Double.parseDouble(distanciaServicio);


                    Log.e("Ubicacion ID", id_ubicacion.getText().toString());
                    Log.e("Nombre Ubicacion", nombre_ubicacion.getText().toString());
                    Log.e("Distancia Servicio", distancia_servicio.getText().toString());


                    // Defaults: switch "0" (fence off) and a fence of ".2" km.
                    SharedPreferences settingslatlong=getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                    final String switchCercoGPS = settingslatlong.getString("switchCercoGPS", "0");
                    final String distanciaCercoGpsKm = settingslatlong.getString("distanciaCercoGPS", ".2");

                    Double distanciaCercoGpsKmDecimal = Double.parseDouble(distanciaCercoGpsKm);
                    // Example: ".2" gives 0.2 km, then 200.0, then 200 (intValue truncates), then
                    // "200". This value is used only in the out-of-range message.
                    Double distanciaCercoGpsMetrosDecimal = distanciaCercoGpsKmDecimal * 1000;
                    Integer distanciaCercoGpsMetrosEntero = distanciaCercoGpsMetrosDecimal.intValue();
                    String distanciaCercoGpsMetros = String.valueOf(distanciaCercoGpsMetrosEntero);

                    Log.e("Distancia CercoGPS", distanciaCercoGpsKm);

                    if(switchCercoGPS.equals("1")){
                        // Inclusive: a row at 0.20 with a 0.2 fence is accepted, while 0.25 opens
                        // the dialog.
                        if(distanciaServicioDecimal <= distanciaCercoGpsKmDecimal){
                            CustomToast miToast = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
                            miToast.show("Ubicación: " + nombre_ubicacion.getText().toString());

                            // Stores id, name and coordinates of the choice in the "PREFERENCES"
                            // store. commit writes synchronously, so the values are saved before
                            // MainActivity starts.
                            final SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("idUbicacion", id_ubicacion.getText().toString());
                            editor.putString("nomUbicacion", nombre_ubicacion.getText().toString());
                            editor.putString("latitudSeleccionada", ubicacion.get(TAG_LATITUD));
                            editor.putString("longitudSeleccionada", ubicacion.get(TAG_LONGITUD));

                            editor.commit();

                            Intent i = new Intent(ClientesUbicacionesListMain.this, MainActivity.class);
                            // CLEAR_TOP brings an existing MainActivity forward and drops the
                            // activities above it, and finish removes this screen.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }else{
                            new AlertDialog.Builder(ClientesUbicacionesListMain.this)
                                    .setTitle(R.string.app_name)
                                    .setCancelable(false)
                                    .setMessage(getResources().getString(R.string.fuerarangoservicios) + " " + distanciaCercoGpsMetros + " metros")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Recreates this screen with its own intent, so the
                                            // permission check, location lookup and list load all
                                            // run again.
                                            finish();
                                            startActivity(getIntent());
                                        }
                                    })
                                    .show();
                        }

                    }else{
                        // With the fence off, any row is accepted, and the same save-and-return
                        // steps run as in the in-range case.
                        CustomToast miToast = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
                        miToast.show("Ubicación: " + nombre_ubicacion.getText().toString());

                        final SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("idUbicacion", id_ubicacion.getText().toString());
                        editor.putString("nomUbicacion", nombre_ubicacion.getText().toString());
                        editor.putString("latitudSeleccionada", ubicacion.get(TAG_LATITUD));
                        editor.putString("longitudSeleccionada", ubicacion.get(TAG_LONGITUD));

                        editor.commit();

                        Intent i = new Intent(ClientesUbicacionesListMain.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call creates and runs a new task, and no earlier one is cancelled. Every reply that
     * completes rebuilds the list in turn.
     */
    public void getData(final String palabra) {

        class GetDataJSON extends AsyncTask<String, Void, String> {
            /**
             * Written on the worker thread and read in onPostExecute on the main thread.
             */
            Boolean resultOnline = false;

            protected String doInBackground(String... params) {

                // The request is sent even when offline; only the message shown afterwards
                // differs.
                if(isOnline()){
                    resultOnline = true;
                    Log.e("Internet", "activo");
                }else{
                    resultOnline = false;
                    Log.e("Internet", "inactivo");
                }

                final SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);

                // "0" is sent when no client is stored.
                String idCliente = settings.getString("idCliente", "0");

                HttpClient httpclient = HttpClientBuilder.create().build();
                // All parameters travel in the query string, and the POST has no body.
                // URLEncoder.encode uses the platform default charset and turns spaces into "+",
                // e.g. "san jose" becomes "san+jose". Coordinates are written in their double text
                // form.
                HttpPost httppost = new HttpPost(URL_UBICACIONES_CERCANAS
                        + "?idCliente=" + idCliente
                        + "&palabra=" + URLEncoder.encode(palabra)
                        + "&latitud=" + latLngSupervisor.latitude
                        + "&longitud=" + latLngSupervisor.longitude);

                Log.e("palabra", palabra);
                // This log line omits the coordinates.
                Log.e("URL UB", URL_UBICACIONES_CERCANAS
                        + "?idCliente=" + idCliente
                        + "&palabra=" + URLEncoder.encode(palabra));

                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                String result = null;
                try {
                    // Any exception here, from connecting or from reading, leaves result null. A
                    // response body is read whatever its HTTP status.
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    // json is UTF-8 by default
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // A newline follows every line, including the last; JSONObject ignores the
                        // trailing whitespace.
                        sb.append(line + "\n");
                    }
                    result = sb.toString();

                } catch (Exception e) {

                } finally {
                    // Closes the stream whether or not the read succeeded, and ignores errors from
                    // closing.
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result){
                myJSON=result;
                // Online with no result (the request or read failed) reports the failure and
                // keeps the list.
                if(resultOnline){
                    if (myJSON != null) {
                        showList();
                    } else {
                        UIHelper.ToastMessage(ClientesUbicacionesListMain.this, R.string.error_conexion);
                    }
                }else{
                    UIHelper.ToastMessage(ClientesUbicacionesListMain.this, "Internet inactivo", Toast.LENGTH_LONG);
                }

            }
        }

        GetDataJSON g = new GetDataJSON();
        g.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_servicios_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back starts MainActivity with CLEAR_TOP and finishes this screen; the item is still
        // passed to super afterwards.
        switch (item.getItemId()) {
            case R.id.back:
                Log.i("ActionBar", "Atrás!");

                Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                finish();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On grant, the app's launch intent is started with CLEAR_TOP; this screen itself is not
        // finished. On denial only a toast shows, and the request is not repeated.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Request for location permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Restart the app.

                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    // Permission request was denied.
                    Toast.makeText(ClientesUbicacionesListMain.this,
                            "Favor de aceptar los permisos de GPS para un mejor funcionamiento.",
                            Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //Eventos de GPS
    @TargetApi(Build.VERSION_CODES.M)
    private void todoQueVerConGps() {
        // Updates start if either fine or coarse location is granted; only when both are missing
        // is the permission requested.
        int hasPermisoGps = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasPermisoUbicacionAproximada = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasPermisoGps != PackageManager.PERMISSION_GRANTED && hasPermisoUbicacionAproximada != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation
            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(ClientesUbicacionesListMain.this)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.advertencialocalizacion))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        })
                        .show();
            }else{
                // We can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            // Returns without starting updates. Location begins after a grant relaunches the app
            // through onRequestPermissionsResult.
            return;
        }else{
            // With GPS off, updates come from the network provider every 120000 ms (two minutes)
            // with no minimum distance, and a dialog offers the location settings.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);
                new AlertDialog.Builder(ClientesUbicacionesListMain.this)
                        .setTitle("Servicios de ubicación desactivados")
                        .setMessage("Habilitar servicios de ubicación.")
                        .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .show();
            }else{
                // With GPS on, only the GPS provider is registered.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 0, this);
            }

            final Criteria criteria = new Criteria();
            // A last known GPS fix is used first, and a network fix is the fallback. Either one is
            // passed to onLocationChanged at once, so the list loads without waiting; if both are
            // null, it waits for the first update.
            final Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                // Obtenemos la ubicación recuperada
                onLocationChanged(location);
            } else {
               Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(locationNet != null){
                    onLocationChanged(locationNet);
                }
            }
        }
    }

    /**
     * The first fix sets the coordinates, loads the unfiltered list and stops updates, so location
     * is taken only once per start. A screen closed before any fix stops them in onDestroy.
     */
    @Override
    public void onLocationChanged(Location location) {
        latLngSupervisor = new LatLng(location.getLatitude(), location.getLongitude());

        getData("");

        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    /**
     * The provider callbacks are empty, so turning a provider on or off does not change this
     * screen.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
