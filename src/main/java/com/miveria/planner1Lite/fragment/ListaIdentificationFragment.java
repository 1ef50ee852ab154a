/*
 * Shows a searchable list of users fetched from a server, keeps the device's GPS position in the
 * shared "PREFERENCES" store, and records an attendance entry when a user is picked.
 * onActivityCreated wires the search box, starts location tracking, then fires one user query and
 * one GPS upload. Each edit in the box runs getData, whose reply feeds showList. A row tap stores
 * the user and runs IdentTask, which stamps the time, writes a local Ve360DB record and offers a
 * photo. uploadPhoto sends the static fields that IdentTask fills, so it only carries real values
 * after an IdentTask has run.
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
 * The host activity must be an AsistenciaActivity, because onActivityCreated casts getActivity()
 * to it and every task reaches the UI and preferences through that reference.
 */
public class ListaIdentificationFragment extends Fragment {

    /**
     * These keys are read from the server reply and also serve as the SimpleAdapter map keys bound
     * to R.id.id and R.id.name.
     */
    private final static String TAG_RESULTS = "result";
    private final static String TAG_ID = "id";
    private final static String TAG_NAME = "nombre";

    /**
     * Copied from EntradaVE once, when the class is initialised.
     */
    static String URL_USUARIOS = EntradaVE.URL_USUARIOS;
    static String URL_UPDATE_GPS = EntradaVE.URL_UPDATE_GPS;
    static String UPLOAD_FOTO_ASISTENCIA = EntradaVE.UPLOAD_FOTO_ASISTENCIA;
    /**
     * These attendance fields start as empty strings; IdentTask overwrites them, and uploadPhoto
     * sends whatever they hold at that moment.
     */
    static String idCliente = "";
    static String idUbicacion = "";
    static String horaHuella = "";
    static String fechaHuella = "";
    static String statusAsistencia = "";

    /**
     * Null until the first row tap; set on the UI thread and read by IdentTask and uploadPhoto on
     * background threads.
     */
    static String idUsuarioDB;

    /**
     * Static, so it holds the last activity that ran onActivityCreated; every task and listener
     * below uses it.
     */
    private static AsistenciaActivity mContext;

    /** The Constant UPLOAD_KEY. */
    public final static String UPLOAD_KEY = "image";

    /**
     * Raw reply body of the latest accepted user query; showList parses it.
     */
    String myJSON;
    ListView list;
    /**
     * One list instance backs every adapter that showList creates, so clearing it in place empties
     * whatever adapter is currently bound.
     */
    ArrayList<HashMap<String, String>> usuariosList;
    JSONArray usuarios = null;

    // BUSCADOR POR LETRAS
    public static EditText inputSearch;
    ListAdapter adapter;
    ArrayAdapter<String> adapter_list;
    private ArrayList<String> array_sort = new ArrayList<String>();
    int textlength = 0;

    static Httppostaux post;

    /**
     * Copied from preferences by IdentTask and sent by uploadPhoto; they are the strings written
     * by mostrarPosicion, or "0" when none was stored.
     */
    static String idLatitud = "";
    static String idLongitud = "";

    /**
     * Registered in comenzarLocalizacion and unregistered in onDestroyView, so both must exist
     * before the view is destroyed.
     */
    private LocationManager locManager;
    private LocationListener locListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.usuarios_list_view, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        mContext = (AsistenciaActivity)getActivity();

        // Looked up through the activity; this works because onActivityCreated runs after the view
        // from onCreateView is in the activity's hierarchy.
        list = (ListView) mContext.findViewById(R.id.listView);
        usuariosList = new ArrayList<HashMap<String, String>>();
        inputSearch = (EditText)mContext.findViewById(R.id.inputSearch);

        // Every edit empties the list, tells the adapter, and starts a new request. Only the reply
        // for the text in the box when it arrives is shown.
        inputSearch.addTextChangedListener(new TextWatcher() {

            // Clearing here and in the two callbacks below empties the rows before and during the
            // edit, not only after it.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("CharSequence", String.valueOf(s));
                Log.e("CharSequence start", String.valueOf(start));
                Log.e("CharSequence after", String.valueOf(after));
                Log.e("CharSequence count", String.valueOf(count));
                usuariosList.clear();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.e("ch CharSequence", String.valueOf(s));
                Log.e("ch CharSequence start", String.valueOf(start));
                Log.e("ch CharSequence before", String.valueOf(before));
                Log.e("ch CharSequence count", String.valueOf(count));
                usuariosList.clear();
            }

            // The adapter is cast to SimpleAdapter because showList is the only place that sets
            // one; before the first reply there is no adapter and the notify is skipped.
            public void afterTextChanged(Editable s) {
                // Abstract Method of TextWatcher Interface.
                Log.e("Editable", String.valueOf(s));
                usuariosList.clear();
                if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();

                // An empty box sends an empty search word, so deleting all text queries the server
                // again with no filter word.
                getData(String.valueOf(s));


            }
        });

        // Runs first so a last known fix is committed to preferences before getDataGPS reads them;
        // with no fix the GPS request uses its "0.0" defaults.
        comenzarLocalizacion();

        // The initial query uses an empty word; its reply is shown only if the search box is still
        // empty when it arrives.
        getData("");
        getDataGPS();

    }


    /**
     * Sends the location as form pairs through the static post helper, taking the values as
     * arguments instead of reading preferences.
     */
    public static void insertar_gps(String idUbicacion, String latitud, String longitud  ){

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idUbicacion",idUbicacion));
        nameValuePairs.add(new BasicNameValuePair("latitud",latitud));
        nameValuePairs.add(new BasicNameValuePair("longitud",longitud));

        post.getserverdata(nameValuePairs,URL_UPDATE_GPS);

        Log.e("URL de Conexion:", URL_UPDATE_GPS);
    }


    /**
     * Index 0 is the mobile network and index 1 is Wi-Fi. A CONNECTING state counts as online, so
     * a request can still fail after this returns true. A type the device lacks (no info for it)
     * counts as disconnected.
     */
    public boolean isOnline(){

        ConnectivityManager connec = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        NetworkInfo.State movil = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifi = HerramientasActivity.estadoRed(connec, ConnectivityManager.TYPE_WIFI);
        if(movil == NetworkInfo.State.CONNECTED ||
                movil == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTED ) {

            result = true;
        } else if(
                movil != NetworkInfo.State.DISCONNECTED &&
                        wifi == NetworkInfo.State.DISCONNECTED  ) {

        }

        return result;


    }

    /**
     * Expects a reply like {"result":[{"id":..,"nombre":..}]}. A reply that is not JSON or lacks a
     * key only logs the stack trace; rows added before the failure stay in usuariosList, and the
     * previous adapter stays bound.
     */
    protected void showList(){

        try {
            // Cleared first because the same list still backs the adapter from the previous reply.
            usuariosList.clear();
            JSONObject jsonObj = new JSONObject(myJSON);
            usuarios = jsonObj.getJSONArray(TAG_RESULTS);

            for(int i=0;i<usuarios.length();i++){
                JSONObject c = usuarios.getJSONObject(i);
                String id = c.getString(TAG_ID);
                // Names are upper-cased with the default locale before display, so the list never
                // shows the server's original casing.
                String name = c.getString(TAG_NAME).toUpperCase();

                HashMap<String,String> usuario = new HashMap<String,String>();

                usuario.put(TAG_ID,id);
                usuario.put(TAG_NAME,name);

                usuariosList.add(usuario);
            }

            // A new adapter is built for every reply, and the click listener is re-bound with it.
            ListAdapter adapter = new SimpleAdapter(
                    mContext, usuariosList, R.layout.list_item_usuarios,
                    new String[]{TAG_ID,TAG_NAME},
                    new int[]{R.id.id, R.id.name}
            );

            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    HashMap<String,String> itemAtPosition = (HashMap) parent.getItemAtPosition(position);

                        // Id and name are read back from the tapped row's TextViews, which the
                        // adapter filled from the map entries.
                        TextView id_usuario = (TextView) view.findViewById(R.id.id);
                        TextView nombre_usuario = (TextView) view.findViewById(R.id.name);

                        Log.e("Ubicacion ID", id_usuario.getText().toString());
                        Log.e("Nombre Ubicacion", nombre_usuario.getText().toString());

                        // GUARDAR DATOS DEL USUARIO EN SHARED PREFERENCES

                        SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("idUsuarioList", id_usuario.getText().toString());
                        editor.putString("nombreUsuarioList", nombre_usuario.getText().toString());
                        editor.commit();    // Guarda los valores de sharedpreferences

                        // Must be set before IdentTask starts, since its doInBackground logs and
                        // stores this value.
                        idUsuarioDB = id_usuario.getText().toString();

                        // The argument 0 is not read by IdentTask.
                        new IdentTask().execute(0);

                        CustomToast miToast = new CustomToast(mContext.getApplicationContext(), Toast.LENGTH_LONG);
                        miToast.show("Usuario: "+nombre_usuario.getText().toString());


                }
            });



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * palabra is final so the task's onPostExecute can compare it with the box's current text and
     * discard outdated replies.
     */
    public void getData(final String palabra){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask orders these two
             * calls, so the UI thread sees the value.
             */
            Boolean resultOnline = false;

            @Override
            protected String doInBackground(String... params) {

                // The request below is sent even when offline; the flag only decides which message
                // onPostExecute shows.
                if(isOnline() == true){

                    resultOnline = true;
                    Log.e("Internet", "activo");

                } else {

                    resultOnline = false;
                    Log.e("Internet", "inactivo");
                }

                // BUSCAR VALORES EN SHARED PREFERENCES

                SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                // This local shadows the static idUbicacion; the default "0" is used when no
                // location id has been stored.
                String idUbicacion = settings.getString("idUbicacion", "0");

                HttpClient httpclient = HttpClientBuilder.create().build();
                // The search word is URL-encoded, e.g. "ana lo" becomes "ana+lo", giving
                // URL_USUARIOS?idUbicacion=5&palabra=ana+lo for location 5. The POST carries no
                // body; every parameter travels in the query string.
                HttpPost httppost = new HttpPost(URL_USUARIOS + "?" + "idUbicacion="+idUbicacion + "&" + "palabra=" + URLEncoder.encode(palabra));
                Log.e("palabra", palabra);
                Log.e("URL UB",URL_USUARIOS + "?" + "idUbicacion="+idUbicacion + "&" + "palabra=" + URLEncoder.encode(palabra));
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
                        // Each line is re-terminated with a newline, so the body ends in one;
                        // JSONObject ignores that trailing whitespace.
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                } catch (Exception e) {
                }
                finally {
                    // Closing is attempted even after a failure, and close errors are swallowed so
                    // the null or partial result still returns.
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result){
                // A reply for an earlier search word is dropped: the request for the current text
                // answers too.
                if (!palabra.equals(String.valueOf(inputSearch.getText()))) return;
                // Only the reply for the current text reaches myJSON, so showList never renders a
                // stale word.
                myJSON=result;

                // The online check was made before the request, so when it was false the toast
                // appears and the list is not refreshed, even if a reply did arrive.
                if(resultOnline == true){

                    // A null result means the request or the read threw, since any exception above
                    // leaves result null.
                    if (myJSON != null) {
                        showList();
                    } else {
                        UIHelper.ToastMessage(mContext, R.string.error_conexion);
                    }

                } else {

                    UIHelper.ToastMessage(mContext, "Internet inactivo", Toast.LENGTH_LONG);

                }

            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }


    /**
     * Sends the stored position to URL_UPDATE_GPS once per onActivityCreated; the reply is only
     * logged.
     */
    public void getDataGPS(){
        class GetDataJSONGPS extends AsyncTask<String, Void, String> {

            Boolean resultIsOnline = false;

            @Override
            protected String doInBackground(String... params) {

                if(isOnline() == true){

                    resultIsOnline = true;
                    Log.e("Internet", "activo");

                } else {

                    resultIsOnline = false;
                    Log.e("Internet", "inactivo");
                }

                HttpClient httpclient = HttpClientBuilder.create().build();

                // BUSCAR VALORES EN SHARED PREFERENCES

                SharedPreferences settingslatlong = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

                // These defaults differ from getData's: the location id falls back to "1" here,
                // not "0", and coordinates to "0.0".
                String latitud = settingslatlong.getString("idLatitud", "0.0");
                String longitud = settingslatlong.getString("idLongitud", "0.0");
                String idUbicacion = settingslatlong.getString("idUbicacion", "1");

                // AGREGA LOS DATOS AL POST

                HttpPost httppost = new HttpPost(URL_UPDATE_GPS + "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud);
                Log.e("URL GPS",URL_UPDATE_GPS + "?idUbicacion=" + idUbicacion + "&latitud=" + latitud + "&longitud=" + longitud);
                Log.e("Latitud GET", latitud);
                Log.e("Longitud GET", longitud);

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

                // When the request failed while online, the log shows "null".
                if(resultIsOnline == true){

                    Log.e("Result GPS", String.valueOf(result));

                } else {

                    UIHelper.ToastMessage(mContext, "Internet inactivo", Toast.LENGTH_LONG);

                }

            }
        }
        GetDataJSONGPS g = new GetDataJSONGPS();
        g.execute();
    }

    /**
     * Stores the last known GPS fix at once, then asks for further fixes through locListener.
     */
    private void comenzarLocalizacion()
    {
        //Obtenemos una referencia al LocationManager

        locManager =
                (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        //Obtenemos la última posición conocida
        Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        //Mostramos la última posición conocida
        mostrarPosicion(loc);
        //Nos registramos para recibir actualizaciones de la posición
        locListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {


                mostrarPosicion(location);

            }

            @Override
            public void onProviderDisabled(String provider){
                Log.e("Provedor","OFF");

            }
            @Override
            public void onProviderEnabled(String provider){
                Log.e("Provedor","ON");


            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("", "Estado GPS: " + status);
                Log.e("Estado GPS", String.valueOf(status));

            }
        };

        // Minimum time 30000 ms and minimum distance 0 m: updates arrive at most about every 30
        // seconds whether or not the device moves. Called on the UI thread, so callbacks run on
        // the main looper.
        locManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 30000
                /*1000 = 1 segundo, 5000 = 5 segundos, 10000 = 10 segundos, 30000 = 30 segundos*/
                , 0, locListener);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tied to the view's lifetime; without it the listener would keep writing preferences
        // through the static mContext after the view is gone.
        locManager.removeUpdates(locListener);
    }

    /**
     * Coordinates are stored as Double.toString text, e.g. 19.4326 becomes "19.4326". A null fix,
     * such as no last known position, leaves earlier stored values in place.
     */
    private void mostrarPosicion(Location loc) {
        if(loc != null)
        {
            Log.i("", String.valueOf(loc.getLatitude() + " - " +
                    String.valueOf(loc.getLongitude())));

            Log.e("Latitud: ", String.valueOf(loc.getLatitude()));
            Log.e("Longitud: ", String.valueOf(loc.getLongitude()));

            // GUARDAR DATOS DE UBICACION EN SHARED PREFERENCES

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("idLatitud", String.valueOf(loc.getLatitude()));
            editor.putString("idLongitud", String.valueOf(loc.getLongitude()));
            // commit writes synchronously, so getDataGPS and IdentTask read the new values right
            // after this returns.
            editor.commit();    // Guarda los valores de sharedpreferences


        }else{

            Log.e("Latitud: ", "Sin datos");
            Log.e("Longitud: ", "Sin datos");
        }
    }

    /**
     * Método que convierte el Bitmap de la imagen a una cadena Base64.
     *
     * @param bmp El bitmap correspondiente a la imagen.
     * @return Representación en String de la imagen.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Método que envía la imagen hacia el servidor.
     *
     * @param bitmap La imagen a transmitir.
     */
    public void uploadPhoto( final Bitmap bitmap) {
        // Posts the image and attendance fields to UPLOAD_FOTO_ASISTENCIA through RequestHandler,
        // and reports the trimmed reply with a toast.
        class UploadImage extends AsyncTask<Bitmap, Void, String> {

            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(Bitmap... params) {
                // The bitmap passed to execute is used here; the outer parameter is only
                // forwarded.
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);
                Log.e("Log imagen", uploadImage);
                Log.e("Log", "Entra a uploadPhoto");

                // Null if no row has been tapped yet in this process, since idUsuarioDB starts
                // unset.
                String idUsuario = idUsuarioDB;

                HashMap<String, String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);
                data.put("servidor",EntradaVE.IP_Server);
                data.put("idUsuario",idUsuario);
                data.put("idCliente",idCliente);
                data.put("idUbicacion",idUbicacion);
                data.put("horaHuella",horaHuella);
                data.put("fechaHuella",fechaHuella);
                data.put("statusAsistencia",statusAsistencia);
                data.put("idLatitud",idLatitud);
                data.put("idLongitud",idLongitud);

                String result = rh.sendPostRequest(UPLOAD_FOTO_ASISTENCIA, data);

                Log.e("URL FOTO ASISTENCIA:",UPLOAD_FOTO_ASISTENCIA);

                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Only the exact replies "ok", "error" and "errorFoto" (after trimming) produce a
                // toast; any other text produces none.
                String resultComapare = s.trim();
                if (resultComapare.compareTo("ok") == 0) {

                    Toast.makeText(mContext, "Registro de asistencia con foto exitoso", Toast.LENGTH_LONG).show();

                }
                if (resultComapare.compareTo("error") == 0) {

                    Log.e("Inserta foto invalido",resultComapare);

                    Toast.makeText(mContext, "Registro de asistencia con foto fallido", Toast.LENGTH_LONG).show();

                }

                if (resultComapare.compareTo("errorFoto") == 0) {

                    Log.e("No puede guardar foto",resultComapare);

                    Toast.makeText(mContext, "Foto en servidor invalido", Toast.LENGTH_LONG).show();

                }



            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    /**
     * Records one attendance entry for idUsuarioDB in the local database: onPreExecute shows a
     * spinner, doInBackground stamps time and writes, onPostExecute plays a sound and shows the
     * result dialog.
     */
    public class IdentTask extends AsyncTask<Integer, Integer, String> {

        ProgressDialog mypDialog;
        /**
         * Built when the task is constructed, so mContext must already be set; row taps only
         * happen after onActivityCreated.
         */
        public Ve360DB asistenciaDB = new Ve360DB(mContext);

        @Override
        protected String doInBackground(Integer... params) {

            String result = "";

            Log.e("id - int a string", idUsuarioDB);
            Log.e("id Ubicacion E", idUbicacion);
            Log.e("IDLAT IDLONG idUB", "Ceros");

            Calendar c = Calendar.getInstance();

            // Read from the device clock in its default time zone.
            int year = c.get(Calendar.YEAR);
            int mes = c.get(Calendar.MONTH);
            int dia = c.get(Calendar.DAY_OF_MONTH);
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minuto = c.get(Calendar.MINUTE);
            int segundo = c.get(Calendar.SECOND);

            // Calendar.MONTH counts from zero, so the month index 2 becomes 3.
            mes = mes + 1;

            // Parts are not zero-padded: hour 9, minute 5, second 3 give "9:5:3", and the date has
            // the same form, e.g. month 3 day 7 as "-3-7".
            horaHuella = hora+":"+minuto+":"+segundo;
            fechaHuella = year+"-"+mes+"-"+dia;
            statusAsistencia="1";

            Log.e("Tiempo", horaHuella);
            Log.e("Fecha", fechaHuella);


            // BUSCAR VALORES EN SHARED PREFERENCES

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

            // These statics are refreshed from preferences here on the worker thread, after
            // onPreExecute already read some of them, so the stored record uses the latest values.
            idCliente = settings.getString("idCliente", "0");
            idUbicacion = settings.getString("idUbicacion", "0");

            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");

            Log.e("id Ingresado", idUsuarioDB);

            // GUARDAR - PREFERENES EDITOR

            SharedPreferences.Editor editor = settings.edit();

            // Saved under "idUsuarioIns" with the stamp and status, separate from the
            // "idUsuarioList" keys set on the row tap.
            editor.putString("idUsuarioIns", idUsuarioDB);

            editor.putString("horaHuella", horaHuella);
            editor.putString("fechaHuella", fechaHuella);
            editor.putString("statusAsistencia", statusAsistencia);

            editor.commit();    // Guarda los valores de sharedpreferences

            // The eight values go in this order: user, client, location, time, date, status,
            // latitude, longitude.
            asistenciaDB.createRecords(idUsuarioDB,idCliente,idUbicacion,horaHuella,fechaHuella,statusAsistencia,idLatitud,idLongitud);

            asistenciaDB.selectRecords();
            asistenciaDB.closeDB();

            result = "ok";

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message is enlarged 1.4 times and coloured black across its whole length.
            String s = "Espere un momento.";
            SpannableString ss2 = new SpannableString(s);
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0,ss2.length(), 0); // set size
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);// set color

            mypDialog = new ProgressDialog(mContext);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);
            mypDialog.setIndeterminate(false);
            mypDialog.setCancelable(false);

            // A freshly built dialog is not yet showing, so the else branch shows it.
            if(mypDialog!=null && mypDialog.isShowing()){
                mypDialog.cancel();
            }
            else{
                mypDialog.show();
            }

            // BUSCAR VALORES EN SHARED PREFERENCES

            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

            // Read on the UI thread before the work starts; doInBackground reads these keys again.
            idUbicacion = settings.getString("idUbicacion", "0");

            idLatitud = settings.getString("idLatitud", "0");
            idLongitud = settings.getString("idLongitud", "0");

            Log.e("Iden Lat", idLatitud);
            Log.e("Iden Long", idLongitud);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // CERRAR EL PROGRESS DIALOG PARA MOSTRAR EL RESULTADO

            mypDialog.cancel();



            if (result.equals("error")){

                HerramientasActivity.showSimpleDialog(mContext ,"Alerta.", "No existe ese No. de Empleado.\n\n1. Escriba # de empleado existente.\n2. Presione 'Entrada'.");

            }else if(result.equals("ok")){
                // TIMBRE O SONIDO DE ACIERTO

                try {
                    // Failures while playing the notification sound are caught so the success
                    // dialog still appears.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("id - postexecute", idUsuarioDB);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String title = "Asistencia";
                String message = "Entrada Exitosa";
                String button1String = "Foto";
                String button2String = "Entendido";

                if(title != null) builder.setTitle(title);
                builder.setCancelable(true);

                builder.setMessage(message);
                // "Foto" opens CamaraAsistenciaActivity; the neutral "Entendido" button only
                // closes the dialog.
                builder.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        UIHelper.ToastMessage(mContext, "Camara");

                        Intent i = new Intent(mContext,
                                CamaraAsistenciaActivity.class);
                        startActivity(i);
                    }
                });

                builder.setNeutralButton(button2String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){

                    }
                });

                builder.show();

                // CERRAR CONEXION A BASE DE DATOS LOCAL
                asistenciaDB.closeDB();

            }


        }

    }





}
