/*
 * Records a coordination incident: the screen loads two lists of incident types from the server,
 * lets the user pick one of each plus a date, an optional missing-staff number and a comment, and
 * posts them. At creation, getData and getData_2 each fetch JSON on a background task, and their
 * onPostExecute hands it to showList or showList_2, which fill the two spinners. The spinner
 * listeners and the date dialog write their choices to the "PREFERENCES" SharedPreferences. The
 * save button reads those stored values back and passes them to uploadImage, so a choice counts
 * only once its listener has stored it. If either fetch returns no body, MainActivity is started
 * instead.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordinacionConfiguracionActivity extends Activity{


    /**
     * Both URLs are copied from EntradaVE when the class is initialized; each fetch POSTs to one
     * of them and expects an object whose "result" array holds items with a "descripcion" field.
     */
    static String URL_COORIDNACION_INCIDENCIA_TE = EntradaVE.URL_COORIDNACION_INCIDENCIA_TE;
    static String URL_COORIDNACION_INCIDENCIA_FALTANTE = EntradaVE.URL_COORIDNACION_INCIDENCIA_FALTANTE;

    /**
     * dropdown lists the types from URL_COORIDNACION_INCIDENCIA_TE and dropdown_2 those from
     * URL_COORIDNACION_INCIDENCIA_FALTANTE; each gets its adapter only after its fetch completes.
     */
    Spinner dropdown;
    Spinner dropdown_2;


    //Variables para la fecha
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Only updateLabel fills fechaIncidenciaTE, and the upload treats an empty field as no date
     * picked.
     */
    EditText fechaIncidenciaTE;
    EditText usuarioFaltante;

    EditText comment;

    /**
     * Raw "result" arrays of the two responses, kept after parsing.
     */
    JSONArray eventos = null;
    JSONArray eventos_2 = null;

    /**
     * Backing lists for the spinner adapters; showList and showList_2 append to them and never
     * clear them, so running either method again would list every type twice.
     */
    ArrayList<HashMap<String, String>> eventosList;
    ArrayList<HashMap<String, String>> eventosList_2;

    private static final String TAG_RESULTS = "result";
    private static final String TAG_DESCRIPCION = "descripcion";
    private static final String TAG_VALOR = "valor";

    //JSON STR de salida de la base de datos
    String myJSON;
    /**
     * Raw response bodies, set in onPostExecute just before showList or showList_2 parses them.
     */
    String myJSON_2;
    //Botón para guardar el evento
    Button bGuardar;

    //URL para registrar la coordinación
    static String UPLOAD_COORDINACION = EntradaVE.UPLOAD_COORDINACION;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinacion_te);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_coordinacion_te);

        //-------------------Datos para el spinner 1-------------------------------
        dropdown = (Spinner)findViewById(R.id.spinner1);
        dropdown.setSelection(0);

        eventosList = new ArrayList<HashMap<String, String>>();

        //-------------------Datos para el spinner 2-------------------------------
        dropdown_2 = (Spinner)findViewById(R.id.spinner2);
        dropdown_2.setSelection(0);

        eventosList_2 = new ArrayList<HashMap<String, String>>();

        //------------------Datos para el EditText de la fecha-------------------
        fechaIncidenciaTE = (EditText) findViewById(R.id.fechaIncidenciaTE);
        usuarioFaltante = (EditText) findViewById(R.id.noPersonalFaltante);
        comment = (EditText) findViewById(R.id.etComment);

        // create an OnDateSetListener
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            // DatePicker months and Calendar.MONTH are both zero-based, so the picked values go in
            // unchanged.
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        fechaIncidenciaTE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on myCalendar's values, which are the current date until a date
                // is picked and the last picked date after that.
                new DatePickerDialog(CoordinacionConfiguracionActivity.this, date, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        bGuardar = (Button)findViewById((R.id.btnGuardar));
        bGuardar.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                //Obtenemos el valor del tipo evento
                //-------------------------------------------------

                SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                // The type stored by the first spinner's listener; "0" is sent only when no
                // selection has been stored under this key.
                String incidenciaTE = settings.getString("tipoIncidenciaTE", "0");
                Log.e("Tipo Incidencia TE", incidenciaTE);

                //--------------------------------------------------
                uploadImage(incidenciaTE);

            }
        });

        // Both fetches run at the same time and finish in any order; each fills only its own
        // spinner.
        getData();
        getData_2();
    }



    /**
     * Actualiza el texto del control de texto con la fecha seleccionada
     * Sí se elige una fecha en el calendario
     */

    private void updateLabel() {

        // Zero-padded year-month-day: the picked month index 0 with day 5 is written as "-01-05".
        String myFormat= "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        fechaIncidenciaTE.setText(sdf.format(myCalendar.getTime()));

        //Anexar al shared_preference esta fecha para el upload
        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Written under "fechaIncidencia" and read back by the upload task, which sends it only
        // while the field shows a date.
        editor.putString("fechaIncidencia", "" + sdf.format(myCalendar.getTime()));
        editor.commit();
    }
    //Fin de fecha

    //Métodos para el ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_infracciones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // All three menu items start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which, when
        // MainActivity is already in the back stack, closes the activities above it, this one
        // included; other items go to the superclass.
        switch (item.getItemId()){
            case R.id.logout:
                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                Intent intentBack = new Intent(getApplicationContext(),MainActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                break;
            case R.id.logout_out:
                Intent i2 = new Intent(getApplicationContext(),MainActivity.class);
                i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i2);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return result;
    }
    //Fin del ActionBar

    /**
     * Muestra los tipos de incidencia del tiempo extra
     *
     * */
    protected void showList(){
        try {
            // A missing "result" array or "descripcion" field throws JSONException before the
            // adapter is set, leaving the spinner without items; the catch below only prints the
            // stack trace.
            JSONObject jsonObj = new JSONObject(myJSON);
            eventos = jsonObj.getJSONArray(TAG_RESULTS);

            for (int i = 0; i < eventos.length(); i++) {
                JSONObject c = eventos.getJSONObject(i);
                String descripcion = c.getString(TAG_DESCRIPCION);
                // The upper-casing uses the device's default locale.
                descripcion = descripcion.toUpperCase();

                HashMap<String, String> evento = new HashMap<String, String>();

                evento.put(TAG_DESCRIPCION, descripcion);

                eventosList.add(evento);
            }

            SimpleAdapter adapter = null;
            adapter = new SimpleAdapter(CoordinacionConfiguracionActivity.this, eventosList, R.layout.spinner_item,
                    new String[]{TAG_DESCRIPCION}, new int[]{R.id.descripcion});

            dropdown.setAdapter(adapter);

            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,    int position, long id) {
                    HashMap<String, Object> itemAtPosition = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    // The spinner text is read from the selected item's view, not from the map in
                    // eventosList.
                    TextView descripcion_evento = (TextView)view.findViewById(R.id.descripcion);

                    //Incide con el primer valor vacío
                    Integer tipoEvento;

                    // Both branches store the same keys with position + 1, so position 0 stores
                    // "1" and position 2 stores "3"; only positions above 0 also log and show a
                    // toast. Setting the adapter normally makes the spinner report its initial
                    // position 0, which stores "1" before the user picks anything.
                    if(position>0)
                    {

                        //Para que no haya datos vacios
                        tipoEvento = position + 1;
                        Log.e("Tipo Evento", tipoEvento.toString());
                        Log.e("Nombre Evento", descripcion_evento.getText().toString());
                        CustomToast miToast = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
                        miToast.show("Evento: " + descripcion_evento.getText().toString());


                        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // "tipoIncidenciaTE" is the value the save button reads and passes to
                        // uploadImage.
                        editor.putString("tipoIncidenciaTE", tipoEvento.toString());
                        editor.putString("nomEvento", descripcion_evento.getText().toString());
                        editor.commit();
                    }
                    else{
                        tipoEvento = position + 1;

                        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("tipoIncidenciaTE", tipoEvento.toString());
                        editor.putString("nomEvento", descripcion_evento.getText().toString());
                        editor.commit();


                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Método Mostrar la lista
    protected void showList_2(){
        try {
            // Same parsing as showList, applied to the second response and the second spinner.
            JSONObject jsonObj_2 = new JSONObject(myJSON_2);
            eventos_2 = jsonObj_2.getJSONArray(TAG_RESULTS);

            for (int i = 0; i < eventos_2.length(); i++) {
                JSONObject c_2 = eventos_2.getJSONObject(i);
                String descripcion_2 = c_2.getString(TAG_DESCRIPCION);
                descripcion_2 = descripcion_2.toUpperCase();

                HashMap<String, String> evento_2 = new HashMap<String, String>();

                evento_2.put(TAG_DESCRIPCION, descripcion_2);

                eventosList_2.add(evento_2);
            }

            SimpleAdapter adapter_2 = null;
            adapter_2 = new SimpleAdapter(CoordinacionConfiguracionActivity.this, eventosList_2, R.layout.spinner_item,
                    new String[]{TAG_DESCRIPCION}, new int[]{R.id.descripcion});

            dropdown_2.setAdapter(adapter_2);

            dropdown_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,    int position, long id) {
                    HashMap<String, Object> itemAtPosition = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    TextView descripcion_evento_2 = (TextView)view.findViewById(R.id.descripcion);

                    //Incide con el primer valor vacío
                    Integer tipoEvento_2;

                    // Same mapping as the first spinner (position 1 stores "2"), but under
                    // "tipoFaltante" and "incidenciaFaltante"; the upload reads "tipoFaltante".
                    if(position>0)
                    {

                        //Para que no haya datos vacios
                        tipoEvento_2 = position + 1;
                        Log.e("Tipo Inciencia", tipoEvento_2.toString());
                        Log.e("Incidencia Faltante", descripcion_evento_2.getText().toString());
                        CustomToast miToast_2 = new CustomToast(getApplicationContext(), Toast.LENGTH_LONG);
                        miToast_2.show(descripcion_evento_2.getText().toString());


                        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("tipoFaltante", tipoEvento_2.toString());
                        editor.putString("incidenciaFaltante", descripcion_evento_2.getText().toString());
                        editor.commit();
                    }
                    else{
                        tipoEvento_2 = position + 1;

                        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("tipoFaltante", tipoEvento_2.toString());
                        editor.putString("incidenciaFaltante", descripcion_evento_2.getText().toString());
                        editor.commit();
                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //Fin del mostrar lista

    /*
    * Método para obtener los datos del spinner en línea
    * mediante un archivo JSON
    *
    * */

    public void getData(){
        // The POST carries no body, only a JSON content-type header. The response body is read
        // line by line into one string, and each line gets a "\n" appended.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                //Spinner
                CloseableHttpClient httpclient = HttpClientBuilder.create().build();
                HttpPost httppost = new HttpPost(URL_COORIDNACION_INCIDENCIA_TE);
                Log.e("URL EVENTOS", URL_COORIDNACION_INCIDENCIA_TE);

                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                String result = null;
                try {
                    // The status code is not checked, so any response with a readable body counts
                    // as data. Any exception leaves result null, which onPostExecute reports as a
                    // missing Internet connection.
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
                    // The stream and client are closed on every path, and errors while closing are
                    // ignored so they cannot replace the result.
                    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
                    try{httpclient.close();}catch(Exception squish){}
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result){

                // onPostExecute runs on the UI thread, so showList may touch the spinner here. On
                // null, MainActivity is started, but this activity is not finished.
                if (result != null) {
                    myJSON = result;
                    Log.e("ShowListResult", result);
                    //Call show list
                    showList();
                }
                else
                {
                    Toast.makeText(CoordinacionConfiguracionActivity.this, "Se necesita una conexión activa a Internet.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(CoordinacionConfiguracionActivity.this, MainActivity.class);
                    startActivity(i);
                }

            }
        }

        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    //Fin de método para obtener los JSON

    //Método para obtener los tipos de incidencia faltante
    public void getData_2(){
        // Mirrors getData for the second URL, and its result drives showList_2.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                //Spinner
                CloseableHttpClient httpclient_2 = HttpClientBuilder.create().build();
                HttpPost httppost_2 = new HttpPost(URL_COORIDNACION_INCIDENCIA_FALTANTE);
                Log.e("URL INCIDENCIA", URL_COORIDNACION_INCIDENCIA_FALTANTE);

                httppost_2.setHeader("Content-type", "application/json");

                InputStream inputStream_2 = null;
                String result_2 = null;
                try {
                    HttpResponse response_2 = httpclient_2.execute(httppost_2);
                    HttpEntity entity_2 = response_2.getEntity();

                    inputStream_2 = entity_2.getContent();
                    // json is UTF-8 by default
                    BufferedReader reader_2 = new BufferedReader(new InputStreamReader(inputStream_2, "UTF-8"), 8);
                    StringBuilder sb_2 = new StringBuilder();

                    String line_2 = null;
                    while ((line_2 = reader_2.readLine()) != null)
                    {
                        sb_2.append(line_2 + "\n");
                    }
                    result_2 = sb_2.toString();
                } catch (Exception e) {
                }
                finally {
                    try{if(inputStream_2 != null)inputStream_2.close();}catch(Exception squish){}
                    try{httpclient_2.close();}catch(Exception squish){}
                }

                return result_2;
            }

            @Override
            protected void onPostExecute(String result_2){

                // A null body shows the same connection toast and opens MainActivity as getData
                // does.
                if (result_2 != null) {
                    myJSON_2 = result_2;
                    Log.e("ShowListResult", result_2);
                    //Call show list
                    showList_2();
                }
                else
                {
                    Toast.makeText(CoordinacionConfiguracionActivity.this, "Se necesita una conexión activa a Internet.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(CoordinacionConfiguracionActivity.this, MainActivity.class);
                    startActivity(i);
                }

            }
        }

        GetDataJSON g_2 = new GetDataJSON();
        g_2.execute();
    }

    //Fin de método para obtener los JSON


    //Método para convertir a String un bitmap
    public String getStringImage(Bitmap bmp){
        // The bitmap is compressed as JPEG at quality 100, and Base64.DEFAULT wraps the encoded
        // text with line breaks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }
    //Fin del método para convertir a String

    //Método para enviar el registro de coordinación

    public void uploadImage(final String tipoIncidenciaTE){
        // onPreExecute runs on the UI thread, so the two EditTexts are read there and copied into
        // fields that doInBackground later uses off the UI thread.
        class UploadImage extends AsyncTask<String, Void, String> {

            RequestHandler rh = new RequestHandler();

            String comentario = "";
            String idUsuarioFaltante = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //validar comentario
                //validar usuario faltante

                idUsuarioFaltante = usuarioFaltante.getText().toString();
                // An empty missing-staff field is sent as "0".
                if (TextUtils.isEmpty(idUsuarioFaltante)) {
                  idUsuarioFaltante = "0";
                }

                comentario = comment.getText().toString();

                // An empty comment is sent as "Sin Comentario".
                if(TextUtils.isEmpty(comentario)){
                    comentario = "Sin Comentario";
                }

            }

            @Override
            protected String doInBackground(String... params) {

                String s = params[0];

                Log.e("Log", "Entra a upload evento");
                Log.e("Log comentario", comentario);

                SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                // "IdUsuarioTE" falls back to "0" when the key is absent.
                String idUsuarioTE = settings.getString("IdUsuarioTE", "0");
                // "fechaIncidencia" is written only when a date is picked in the dialog, which also
                // fills the field. While the field is empty, no date was picked on this screen, and
                // the "0000/00/00" default is sent instead of a date stored earlier; it uses slashes
                // unlike the yyyy-MM-dd format.
                String fechaIncidencia = fechaIncidenciaTE.getText().length() == 0 ? "0000/00/00"
                        : settings.getString("fechaIncidencia", "0000/00/00");
                // Set by the second spinner's listener, with "0" sent if it never stored a value.
                String tipoFaltante = settings.getString("tipoFaltante", "0");


                Log.e("idUsuarioTE", idUsuarioTE);
                Log.e("Incidencia TE", tipoIncidenciaTE);
                Log.e("fecha incidencia", fechaIncidencia);
                Log.e("idUsuarioFaltante", idUsuarioFaltante);
                Log.e("tipo faltante", tipoFaltante);
                Log.e("Comentario", comentario);

                // The six form fields of the POST. tipoIncidenciaTE comes from the save button,
                // and the rest are read here or in onPreExecute.
                HashMap<String,String> data = new HashMap<>();
                data.put("idUsuario",idUsuarioTE);
                data.put("tipoIncidenciaTE",tipoIncidenciaTE);
                data.put("fechaIncidencia", fechaIncidencia);
                data.put("idUsuarioFaltante", idUsuarioFaltante);
                data.put("tipoFaltante", tipoFaltante);
                data.put("comentario", comentario);

                // Runs on the background thread, and its returned string is both logged and passed
                // to onPostExecute.
                String result = rh.sendPostRequest(UPLOAD_COORDINACION,data);

                Log.e("Log Comparacion res", result);

                Log.e("UPLOAD Incidencia:", UPLOAD_COORDINACION);
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                Log.e("Log Comparacion s", s);

                // Trimming drops surrounding whitespace, so "ok\n" counts as success, while "OK"
                // or "ok." do not.
                String resultComapare = s.trim();

                if(resultComapare.compareTo("ok")==0){

                    Log.e("Log CompEntra if", resultComapare);
                    Toast.makeText(CoordinacionConfiguracionActivity.this, "Registro Coordinacion exitoso", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(CoordinacionConfiguracionActivity.this, "Registro Coordinacion fallido", Toast.LENGTH_LONG).show();
                }
            }
        }

        // tipoIncidenciaTE reaches the task both as params[0] and as the captured final parameter,
        // and doInBackground uses the captured one.
        UploadImage ui = new UploadImage();
        ui.execute(tipoIncidenciaTE);
    }

}
