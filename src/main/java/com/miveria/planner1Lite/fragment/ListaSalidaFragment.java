/*
 * A fragment inside AsistenciaActivity lists the users of the location stored in the "PREFERENCES"
 * shared preferences, filters them by a search box, and records an attendance entry with status
 * "2" for the tapped user. onActivityCreated wires the search watcher, saves GPS coordinates into
 * the preferences, loads the list and posts the coordinates. getData fetches JSON on a background
 * thread, drops responses whose search word is no longer current, and hands the rest to showList,
 * which builds the adapter and the click handler. A click stores the user and runs IdentTask,
 * which timestamps the entry, saves it to the preferences and a local database, and offers the
 * camera. uploadPhoto sends a Base64 JPEG together with the static fields that IdentTask fills, so
 * IdentTask must have run first.
 */
package com.miveria.planner1Lite.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.AsistenciaActivity;
import com.miveria.planner1Lite.CamaraAsistenciaActivity;
import com.miveria.planner1Lite.CustomToast;
import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.RequestHandler;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.db.Ve360DB;
import com.miveria.planner1Lite.library.Httppostaux;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Much of the state lives in static fields, so it outlives any one fragment instance and is shared
 * with anything that creates another instance of this class.
 */
public class ListaSalidaFragment extends Fragment {

    // Upload Photo Asistencia
    public static final String UPLOAD_KEY = "image";

    // Fragment de Lista de Usuario
    // en base a la ubicacion

    private static final String TAG_RESULTS = "result";
    /**
     * TAG_ID and TAG_NAME are the keys read from each JSON result object. They are also the
     * HashMap keys that the SimpleAdapter binds to the R.id.id and R.id.name views.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "nombre";

    /**
     * Set by the list click handler just before IdentTask starts. IdentTask stores it, and
     * uploadPhoto reads it when it builds its request.
     */
    static String idUsuarioDB;
    /**
     * These three URLs are copied from EntradaVE once, when this class is initialised.
     */
    static String URL_USUARIOS = EntradaVE.URL_USUARIOS;
    static String URL_UPDATE_GPS = EntradaVE.URL_UPDATE_GPS;
    static String UPLOAD_FOTO_ASISTENCIA = EntradaVE.UPLOAD_FOTO_ASISTENCIA;
    /**
     * The fields down to idLongitud are filled by IdentTask (location and coordinates in
     * onPreExecute, all of them in doInBackground) and are read by uploadPhoto as request fields.
     */
    static String idCliente = "";
    static String idUbicacion = "";
    static String horaHuella = "";
    static String fechaHuella = "";
    static String statusAsistencia = "";
    static String idLatitud = "";
    static String idLongitud = "";

    private ArrayList<String> array_sort=new ArrayList<String>();
    int textlength=0;

    /**
     * The last parsed "result" array. showList replaces it on each successful parse.
     */
    JSONArray usuarios = null;
    static Httppostaux post;

    /**
     * Backing rows for the SimpleAdapter. The search watcher clears it on every edit, and showList
     * refills it.
     */
    ArrayList<HashMap<String, String>> usuariosList;
    ArrayAdapter<String> adapter_list;
    /**
     * Static and public. getData's onPostExecute compares its current text with the search word of
     * each response to tell whether the response is stale.
     */
    public static EditText inputSearch;
    ListView list;
    ListAdapter adapter;
    /**
     * The host activity is cast to AsistenciaActivity, so hosting this fragment in any other
     * activity throws ClassCastException in onActivityCreated.
     */
    private static AsistenciaActivity mContext;

    // Cordenadas del GPS
    private LocationManager locManager;
    /**
     * Registered in comenzarLocalizacion and removed in onDestroyView.
     */
    private LocationListener locListener;

    /**
     * Raw body of the most recent accepted user-list response. onPostExecute sets it, and showList
     * parses it.
     */
    String myJSON;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without being attached. Its views are looked up later through the
        // activity, once they are in the activity's hierarchy.
        View v = inflater.inflate(R.layout.usuarios_list_view,container,false);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are found with the activity's findViewById. That only works after the
        // fragment's view is attached, which is why this is done here and not in onCreateView.
        mContext = (AsistenciaActivity)getActivity();
        list = (ListView) mContext.findViewById(R.id.listView);
        usuariosList = new ArrayList<HashMap<String, String>>();

        inputSearch = (EditText)mContext.findViewById(R.id.inputSearch);

        // Each edit clears the rows and starts a new search with the whole current text, so every
        // keystroke sends its own request. Responses for earlier text are discarded in
        // onPostExecute.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

                Log.e("CharSequence", String.valueOf(s));
                Log.e("CharSequence start", String.valueOf(start));
                Log.e("CharSequence after", String.valueOf(after));
                Log.e("CharSequence count", String.valueOf(count));

                // Clearing the list in all three callbacks has the same effect as clearing it
                // once. What matters is that the list is empty before the new request starts.
                usuariosList.clear();

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.e("ch CharSequence", String.valueOf(s));
                Log.e("ch CharSequence start", String.valueOf(start));
                Log.e("ch CharSequence before", String.valueOf(before));
                Log.e("ch CharSequence count", String.valueOf(count));
                usuariosList.clear();
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.e("Editable", String.valueOf(s));
                usuariosList.clear();
                // The cast holds because showList only ever sets a SimpleAdapter. Notifying it
                // makes the ListView drop its old rows while the new search is still running.
                if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
                getData(String.valueOf(s));
            }
        });



        // Location is started first. mostrarPosicion commits the last known coordinates
        // synchronously, so they are already in the preferences when getDataGPS reads them on its
        // background thread.
        comenzarLocalizacion();

        // An empty search word is sent for the first load. The search box is still empty at this
        // point, so that response passes the staleness check.
        getData("");
        getDataGPS();

    }

    /**
     * Sends the location id and coordinates as form pairs through the static post helper. It runs
     * on the calling thread and does not use the response.
     */
    public static void insertar_gps(String idUbicacion, String latitud, String longitud)
    {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
        nameValuePairs.add(new BasicNameValuePair("latitud", latitud));
        nameValuePairs.add(new BasicNameValuePair("longitud", longitud));

        post.getserverdata(nameValuePairs,URL_UPDATE_GPS);
        Log.e("URL de Conexion:",URL_UPDATE_GPS);
    }

    /**
     * Both fetch tasks call this from doInBackground. It only reads connectivity state and touches
     * no views.
     */
    public boolean isOnline() {

        boolean bResult = false;
        ConnectivityManager connec = (ConnectivityManager) mContext
                .getSystemService(mContext.CONNECTIVITY_SERVICE);
        // The mobile and Wi-Fi types are checked. Connected or connecting on
        // either one counts as online. Any other combination leaves the result false. A type the
        // device lacks (no info for it) counts as disconnected.
        NetworkInfo.State movil = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifi = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_WIFI);
        if (movil == NetworkInfo.State.CONNECTED
                || movil == NetworkInfo.State.CONNECTING
                || wifi == NetworkInfo.State.CONNECTING
                || wifi == NetworkInfo.State.CONNECTED) {
            bResult = true;

        } else if (movil == NetworkInfo.State.DISCONNECTED
                || wifi == NetworkInfo.State.DISCONNECTED) {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Expects an object whose "result" array holds objects with "id" and "nombre". For example,
     * {"result":[{"id":"7","nombre":"abc"}]} gives one row with id "7" and name "ABC". A missing
     * key throws JSONException, which is caught here. The adapter is then not replaced, but the
     * rows added before the bad entry stay in usuariosList.
     */
    protected void showList(){
        try {
            usuariosList.clear();
            JSONObject jsonObj = new JSONObject(myJSON);
            usuarios = jsonObj.getJSONArray(TAG_RESULTS);
            for(int i = 0; i<usuarios.length(); i++){
                JSONObject c = usuarios.getJSONObject(i);
                String id = c.getString(TAG_ID);
                String name = c.getString(TAG_NAME).toUpperCase();
                HashMap<String, String> usuario = new HashMap<String, String>();
                usuario.put(TAG_ID, id);
                usuario.put(TAG_NAME, name);
                usuariosList.add(usuario);
            }
            // The from-keys and to-ids pair up by position: TAG_ID goes to R.id.id and TAG_NAME to
            // R.id.name.
            ListAdapter adapter = new SimpleAdapter(mContext, usuariosList, R.layout.list_item_usuarios, new String[]{TAG_ID, TAG_NAME}, new int[]{R.id.id, R.id.name});

            list.setAdapter(adapter);

            /* Al seleccionar un usuario se guarda en preferencias
            y se registra su salida */

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final android.view.View view, int position, long id) {
                    HashMap<String, String> itemAtPosition = (HashMap<String, String>) parent.getItemAtPosition(position);
                    TextView id_usuario = (TextView) view.findViewById(R.id.id);
                    TextView nombre_usuario = (TextView) view.findViewById(R.id.name);

                    Log.e("Ubicacion ID", id_usuario.getText().toString() );
                    Log.e("Nombre Ubicacion", nombre_usuario.getText().toString() );

                    SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    // The stored values come from the row's TextViews, so the name is the
                    // uppercased form that is displayed.
                    editor.putString("idUsuarioList", id_usuario.getText().toString() );
                    editor.putString("nombreUsuarioList", nombre_usuario.getText().toString() );
                    editor.commit();

                    // This must be assigned before IdentTask executes, because its doInBackground
                    // reads idUsuarioDB to build the saved record.
                    idUsuarioDB = id_usuario.getText().toString();

                    // The Integer argument is not read by doInBackground.
                    new IdentTask().execute( 0 );

                    final CustomToast miToast = new CustomToast(mContext.getApplicationContext(),Toast.LENGTH_LONG);
                    miToast.show("Usuario: "+nombre_usuario.getText().toString() );

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * palabra is captured as final. onPostExecute uses it to tell whether the response still
     * matches the search box.
     */
    public void getData(final String palabra){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Set on the background thread and read in onPostExecute. AsyncTask makes fields
             * written in doInBackground visible in onPostExecute.
             */
            Boolean resultOnline = false ;


            @Override
            protected String doInBackground(String... params) {


                // The online check does not stop the request. It only decides whether
                // onPostExecute shows the list or the "Internet inactivo" toast.
                if(isOnline()) {
                    resultOnline = true;
                    Log.e("Internet", "activo");
                }
                else
                {
                    resultOnline = false;
                    Log.e("Internet","inactivo");
                }

                SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                // Falls back to "0" when no location has been stored.
                String idUbicacion =  settings.getString("idUbicacion","0");

                HttpClient httpclient = HttpClientBuilder.create().build();
                // The parameters travel in the query string, and the POST has no body. Only
                // palabra is URL-encoded; idUbicacion is added as it is stored.
                HttpPost httppost = new HttpPost(URL_USUARIOS + "?idUbicacion="+idUbicacion+"&palabra="+ URLEncoder.encode(palabra));

                Log.e("palabra", palabra);
                Log.e("URL UB", URL_USUARIOS + "?idUbicacion="+idUbicacion+"&palabra="+URLEncoder.encode(palabra) );

                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                String result = null;
                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    // json is UTF-8 by default
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                } catch (Exception e) {
                }
                finally {
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result){
                // Drops stale responses. If typing "a" then "ab" starts two requests and the "a"
                // response arrives last, "a" does not equal the current "ab", so that response is
                // ignored.
                if (!palabra.equals(String.valueOf(inputSearch.getText()))) return;
                myJSON=result;

                // When the device was online but the request failed (null result), nothing is
                // shown and the list stays cleared.
                if(resultOnline) {
                    if (myJSON != null) {
                        showList();
                    }
                }
                else
                {

                    UIHelper.ToastMessage(mContext, "Internet inactivo", Toast.LENGTH_LONG );

                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }


    /**
     * Sends the stored coordinates and location id to URL_UPDATE_GPS in the query string. The
     * response is only logged.
     */
    public void getDataGPS(){
        class GetDataJSONGPS extends AsyncTask<String, Void, String> {
            Boolean resultIsOnline = false;
            @Override
            protected String doInBackground(String... params) {

                if(isOnline()) {
                    resultIsOnline = true;
                    Log.e("Internet", "activo");
                }
                else
                {
                    resultIsOnline = false;
                    Log.e("Internet","inactivo");
                }


                HttpClient httpclient = HttpClientBuilder.create().build();
                InputStream inputStream = null;
                String result = null;

                SharedPreferences settingslatlong = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

                String latitud =  settingslatlong.getString("idLatitud", "0.0");
                String longitud =  settingslatlong.getString("idLongitud", "0.0");
                // The defaults here are "0.0" for the coordinates and "1" for the location, while
                // getData and IdentTask fall back to "0".
                String idUbicacion =  settingslatlong.getString("idUbicacion","1");

                HttpPost httppost = new HttpPost(URL_UPDATE_GPS + "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud);
                Log.e("URL GPS", URL_UPDATE_GPS + "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud);

                Log.e("Latitud GET", latitud);
                Log.e("Longitud GET", longitud);
                httppost.setHeader("Content-type", "application/json");

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    // json is UTF-8 by default
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                } catch (Exception e) {
                }
                finally {
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result){
                // On success the response is only logged. No view is updated.
                if(resultIsOnline)
                {
                    Log.e("Result GPS", String.valueOf(result));
                }
                else
                {
                    UIHelper.ToastMessage(mContext, "Internet inactivo", Toast.LENGTH_LONG );
                }
            }
        }
        GetDataJSONGPS g = new GetDataJSONGPS();
        g.execute();
    }


    // GPS Localizacuion
    private void comenzarLocalizacion() {
        // Calling getLastKnownLocation and requestLocationUpdates without location permission
        // makes them throw SecurityException.
        locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // getLastKnownLocation may return null. mostrarPosicion then only logs and keeps any
        // coordinates stored earlier.
        mostrarPosicion(loc);

        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                mostrarPosicion(location);
            }

            public void onProviderDisabled(String provider) {
                Log.e("Provedor","OFF");
            }

            public void onProviderEnabled(String provider) {
                Log.e("Provedor","ON");
            }

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                Log.i("", "Estado GPS: " + status);
                Log.e("Estado GPS", String.valueOf(status) );
            }
        };

        // Asks for GPS fixes at most every 30000 ms, with no minimum distance. Each fix overwrites
        // the stored coordinates through mostrarPosicion.
        locManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 30000, 0, locListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the updates so the listener stops writing preferences through mContext once the
        // view is gone. locManager was set in onActivityCreated.
        locManager.removeUpdates(locListener);
    }

    /**
     * Stores the coordinates as String.valueOf(double) text, so a latitude of 19.43 is saved as
     * "19.43". getDataGPS and IdentTask read these strings back unchanged.
     */
    private void mostrarPosicion(Location loc) {
        if(loc != null)
        {
            Log.i("", String.valueOf(loc.getLatitude() + " - " +
                    String.valueOf(loc.getLongitude())));
            Log.e("Latitud: ",  String.valueOf(loc.getLatitude()));
            Log.e("Longitud: ", String.valueOf(loc.getLongitude()));

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("idLatitud", String.valueOf(loc.getLatitude()) );
            editor.putString("idLongitud", String.valueOf(loc.getLongitude()) );
            editor.commit();
        }
        else {
            Log.e("Latitud: ",  "Sin datos");
            Log.e("Longitud: ", "Sin datos");
        }
    }


    // Subir Imagen al Servidor
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }


    /**
     * The static fields are read inside doInBackground, so the request carries whatever values
     * IdentTask last stored, possibly from an earlier entry.
     */
    public void uploadPhoto( final Bitmap bitmap   ) {


        class UploadImage extends AsyncTask<Bitmap,Void,String> {

            /**
             * Each upload creates its own RequestHandler.
             */
            RequestHandler rh = new RequestHandler();


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);
                Log.e("Log imagen", uploadImage);
                Log.e("Log", "Entra a uploadPhoto");
                String idUsuario = idUsuarioDB;

                HashMap<String,String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);
                data.put("servidor", EntradaVE.IP_Server);
                data.put("idUsuario", idUsuario);
                data.put("idCliente", idCliente);
                data.put("idUbicacion", idUbicacion);
                data.put("horaHuella", horaHuella);
                data.put("fechaHuella", fechaHuella);
                data.put("statusAsistencia", statusAsistencia);
                data.put("idLatitud", idLatitud);
                data.put("idLongitud", idLongitud);

                String result = rh.sendPostRequest(UPLOAD_FOTO_ASISTENCIA, data);

                Log.e("URL FOTO ASISTENCIA:", UPLOAD_FOTO_ASISTENCIA);
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Only the trimmed replies "ok", "error" and "errorFoto" produce a toast. Any
                // other reply shows nothing.
                String resultComapare = s;
                resultComapare = resultComapare.trim();

                if (resultComapare.compareTo("ok") == 0) {
                    Toast.makeText(mContext, "Registro de asistencia con foto exitoso", Toast.LENGTH_LONG).show();
                }
                if (resultComapare.compareTo("error") == 0) {
                    Log.e("Inserta foto invalido", resultComapare);
                    Toast.makeText(mContext, "Registro de asistencia con foto fallido", Toast.LENGTH_LONG).show();
                }

                if (resultComapare.compareTo("errorFoto") == 0) {
                    Log.e("No puede guardar foto", resultComapare);
                    Toast.makeText(mContext, "Foto en servidor invalido", Toast.LENGTH_LONG).show();
                }



            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }


    /**
     * onPreExecute shows a spinner and loads the location and coordinates. doInBackground builds
     * the time strings, stores them and inserts a local database row. onPostExecute closes the
     * spinner, plays the notification sound and offers the camera.
     */
    public class IdentTask extends AsyncTask<Integer, Integer, String> {
        ProgressDialog mypDialog;

        /**
         * The database helper is created with mContext when the task is constructed. It is closed
         * in doInBackground and again after the dialog on "ok".
         */
        public Ve360DB asistenciaDB = new Ve360DB(mContext);

        @Override
        protected String doInBackground(Integer... params) {
            Log.e("id - int a string", idUsuarioDB);
            Log.e("id Ubicacion E", idUbicacion);
            Log.e("IDLAT IDLONG idUB", "Ceros");

            // The parts are not zero-padded. At 9 h 5 min 3 s, horaHuella is "9:5:3".
            // Calendar.MONTH counts from zero, so March (2) becomes 3, and day 7 stays "7".
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int mes = c.get(Calendar.MONTH)+1;
            int dia = c.get(Calendar.DAY_OF_MONTH);
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minuto = c.get(Calendar.MINUTE);
            int segundo = c.get(Calendar.SECOND);

            horaHuella = hora+":"+minuto+":"+segundo;
            fechaHuella = year+"-"+mes+"-"+dia;
            // The status is written to the preferences and to the database row, and uploadPhoto
            // sends it too.
            statusAsistencia = "2";

            Log.e("Tiempo", horaHuella);
            Log.e("Fecha", fechaHuella);

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

            // These values are read again here, after onPreExecute, so coordinates committed in
            // between are picked up. Missing keys become "0".
            idCliente  = settings.getString("idCliente","0");
            idUbicacion = settings.getString("idUbicacion", "0");
            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");

            Log.e("id Ingresado", idUsuarioDB);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("idUsuarioIns",idUsuarioDB);
            editor.putString("horaHuella", horaHuella );
            editor.putString("fechaHuella", fechaHuella );
            editor.putString("statusAsistencia",statusAsistencia);
            editor.commit();


            // Arguments in order: user, client, location, time, date, status, latitude, longitude.
            asistenciaDB.createRecords(idUsuarioDB, idCliente, idUbicacion, horaHuella, fechaHuella, statusAsistencia, idLatitud, idLongitud);

            asistenciaDB.selectRecords();

            asistenciaDB.closeDB();

            return "ok";
        }

        @Override
        protected void onPostExecute (String result){
            super.onPostExecute( result );

            // mypDialog was created and shown in onPreExecute, so it is always non-null here.
            mypDialog.cancel();

            if (result.equals("error")) {
                HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese No. de Empleado.\n\n1. Escriba # de empleado existente.\n2. Presione 'Entrada'.");
            } else if (result.equals("ok")) {

                try {
                    // Sound failures are caught and only printed, so the confirmation dialog is
                    // still shown.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Log.e("id - postexecute", idUsuarioDB);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String title = "Asistencia";
                String message = "Salida Exitosa";
                if (title != null) builder.setTitle(title);
                builder.setCancelable(true);
                builder.setMessage(message);
                // "Foto" opens CamaraAsistenciaActivity. "Entendido" only closes the dialog.
                builder.setPositiveButton("Foto", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UIHelper.ToastMessage(mContext,"Camara");
                        Intent i = new Intent(mContext,CamaraAsistenciaActivity.class );
                        startActivity(i);

                    }
                });
                builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
                asistenciaDB.closeDB();
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();

            String s = "Espere un momento.";
            SpannableString ss2 = new SpannableString(s);
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);
            mypDialog = new ProgressDialog( mContext );
            mypDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            mypDialog.setMessage(ss2);
            mypDialog.setIndeterminate( false );
            mypDialog.setCancelable (false);

            // A freshly built dialog is not yet showing, so this branch shows it.
            if( mypDialog != null && mypDialog.isShowing() )
                mypDialog.cancel();
            else
                mypDialog.show();

            // Loads the location and coordinates on the UI thread before doInBackground starts.
            // doInBackground reads them again.
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            idUbicacion = settings.getString("idUbicacion", "0");
            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");
            Log.e("Iden Lat", idLatitud);
            Log.e("Iden Long", idLongitud);
        }


        @Override
        protected void onProgressUpdate ( Integer...progress){
            super.onProgressUpdate( progress );
        }
    }

}
