/*
 * Lets a user record the actual entry and exit times of a visit identified by the "clave" extra,
 * and opens a camera screen for that visit. Each time button opens a 24-hour picker that starts at
 * the current time. The chosen time is normalized to HH:mm:ss, shown on the button and handed to
 * an AsyncTask, whose background step calls a static method that posts the time and the key to the
 * server and reads back a status. Those static methods use the static post client created in
 * onCreate, so they need onCreate to have run first. uploadImage separately Base64-encodes a
 * bitmap, posts it and toasts according to the reply text.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitantesRegistroHoras extends Activity {

    /**
     * Static, so one client is shared by every instance and by the static upload methods; onCreate
     * replaces it on each creation.
     */
    static Httppostaux post;
    Button bEntradaHoraReal, bSalidaHoraReal;
    ImageView bCamara;
    TextView tvClave;
    /**
     * Both endpoints are copied from EntradaVE once, when this class is initialized, so later
     * changes to EntradaVE's fields are not seen here.
     */
    static String URL_INSERTA_HORA_ENTRADA_REAL = EntradaVE.URL_INSERTA_HORA_ENTRADA_REAL;
    static String UPLOAD_VISITANTE = EntradaVE.UPLOAD_VISITANTE;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitantes_registro_horas);

        ActionBar actionBar = getActionBar();

        // Setting only DISPLAY_SHOW_CUSTOM hides the title and home icon, so the action bar shows
        // just the custom layout set next.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_visitantes_registro);

        post = new Httppostaux();
        tvClave = (TextView) findViewById(R.id.tvClave);
        // Final so that all three click listeners can capture it; if the extra is absent the null
        // value goes on into the label, both time requests and the camera intent.
        final String clave = getIntent().getStringExtra("clave");
        tvClave.setText(clave);
        bEntradaHoraReal = (Button) findViewById(R.id.btnHoraEntradaReal);
        bEntradaHoraReal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current hour and minute, in 24-hour mode because of the
                // true flag at the end of the constructor call.
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog = new TimePickerDialog(VisitantesRegistroHoras.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // set hour and minute in the button
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                        try {
                            // Minutes are not zero-padded here, so 9:05 arrives as "9:5:00";
                            // parsing and reformatting with HH:mm:ss turns it into "09:05:00"
                            // before it is displayed and sent.
                            String formatedTime = hourOfDay + ":" + minute + ":00";
                            Date timeParsed = timeFormat.parse(formatedTime);
                            String timeToShow = timeFormat.format(timeParsed);
                            bEntradaHoraReal.setText(timeToShow);
                            // A new task is created for each selection because an AsyncTask
                            // instance can be executed only once.
                            new subirHoraEntrada().execute(clave, timeToShow);
                        } catch (ParseException e) {
                            // If parsing fails, the button keeps its old text and nothing is sent.
                            e.printStackTrace();
                        }
                    }
                }, hour, minute, true);
                timePickerDialog.show();
            }
        });
        bSalidaHoraReal = (Button) findViewById(R.id.btnHoraSalidaReal);
        bSalidaHoraReal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                // The picker works in hours and minutes only, so the seconds sent are always
                // ":00".
                int second = c.get(Calendar.SECOND);
                TimePickerDialog timePickerDialog = new TimePickerDialog(VisitantesRegistroHoras.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // set hour and minute in the button
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                        try {
                            String formatedTime = hourOfDay + ":" + minute + ":00";
                            Date timeParsed = timeFormat.parse(formatedTime);
                            String timeToShow = timeFormat.format(timeParsed);
                            bSalidaHoraReal.setText(timeToShow);
                            // Sends the same key with the exit time; the result is reported only
                            // by the toast in subirHoraSalida.
                            new subirHoraSalida().execute(clave, timeToShow);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, hour, minute, true);
                timePickerDialog.show();
            }
        });

        bCamara = (ImageView) findViewById(R.id.btnCamara);
        bCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.ToastMessage(VisitantesRegistroHoras.this, "Camara");
                // The visit key is forwarded so the camera screen works on the same visit.
                Intent i = new Intent(VisitantesRegistroHoras.this, CamaraVisitantesActivity.class);
                i.putExtra("clave", clave);
                startActivity(i);
            }
        });
    }

    /**
     * doInBackground does the network call on a worker thread. onPostExecute runs on the UI
     * thread, so the toast is safe there; it tells whether the server stored the time.
     */
    public class subirHoraEntrada extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String clave = params[0];
            String horaEntradaReal = params[1];
            // onPostExecute receives the server's status: "1" once the time is stored.
            return subirHoraEntradaReal(clave, horaEntradaReal);
        }

        @Override
        protected void onPostExecute(String serverData) {
            //aquí se recibe statusHoraReal
            Log.e("Server HE", serverData);
            // An empty status means the reply was missing or unreadable; like any value other than
            // "1", it gives the failure message.
            UIHelper.ToastMessage(VisitantesRegistroHoras.this, serverData.equals("1") ? "Registro Hora de Entrada" : "Registro Hora de Entrada fallido");
        }
    }

    /**
     * Same two-step flow as subirHoraEntrada, for the exit time: the network call runs in the
     * background and the UI thread shows a toast with the outcome.
     */
    public class subirHoraSalida extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String clave = params[0];
            String horaSalidaReal = params[1];
            // As for the entry time, onPostExecute receives the server's status.
            return subirHoraSalidaReal(clave, horaSalidaReal);
        }

        @Override
        protected void onPostExecute(String serverData) {
            //aqui se recibe statusHoraReal
            Log.e("Server HS", serverData);
            UIHelper.ToastMessage(VisitantesRegistroHoras.this, serverData.equals("1") ? "Registro Hora de Salida" : "Registro Hora de Salida fallido");
        }
    }

    /**
     * Runs on the worker thread. It posts the form fields horaEntradaReal and clave and reads
     * statusHoraReal from the first object of the returned JSON array. It returns "" when the
     * reply is null or empty, or when that object or key cannot be read, so callers never receive
     * null.
     */
    public static String subirHoraEntradaReal(String clave, String horaEntradaReal) {
        JSONArray jdata = null;
        String statusHoraEntradaReal = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("horaEntradaReal", horaEntradaReal));
        nameValuePairs.add(new BasicNameValuePair("clave", clave));
        jdata = post.getserverdata(nameValuePairs, URL_INSERTA_HORA_ENTRADA_REAL);
        Log.e("URL de Conexion", URL_INSERTA_HORA_ENTRADA_REAL);
        // The length check keeps getJSONObject(0) from being called on an empty array.
        if (jdata != null && jdata.length() > 0) {
            JSONObject json_data = null;
            try {
                json_data = jdata.getJSONObject(0);
                statusHoraEntradaReal = json_data.getString("statusHoraReal");
                Log.e("statusHoraReal", statusHoraEntradaReal);
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e("statusHoraEntradaReal", statusHoraEntradaReal);
            }

        } else {
            Log.e("JSON", "ERROR");
        }
        return statusHoraEntradaReal;
    }

    /**
     * Mirrors subirHoraEntradaReal, but sends the time under the field name horaSalidaReal; the
     * endpoint is URL_INSERTA_HORA_ENTRADA_REAL and the status key is again statusHoraReal.
     */
    public static String subirHoraSalidaReal(String clave, String horaSalidaReal) {
        JSONArray jdata = null;
        String statusHoraSalidaReal = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("horaSalidaReal", horaSalidaReal));
        nameValuePairs.add(new BasicNameValuePair("clave", clave));
        jdata = post.getserverdata(nameValuePairs, URL_INSERTA_HORA_ENTRADA_REAL);
        Log.e("URL de Conexion", URL_INSERTA_HORA_ENTRADA_REAL);
        // On a null or empty reply the status stays "", which the caller reports as a failed exit
        // registration.
        if (jdata != null && jdata.length() > 0) {
            JSONObject json_data = null;
            try {
                json_data = jdata.getJSONObject(0);
                statusHoraSalidaReal = json_data.getString("statusHoraReal");
                Log.e("statusHoraReal", statusHoraSalidaReal);
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e("statusHoraEntradaReal", statusHoraSalidaReal);
            }

        } else {
            Log.e("JSON", "ERROR");
        }
        return statusHoraSalidaReal;
    }

    /**
     * Posts a visit to UPLOAD_VISITANTE on a background task. The bitmap may be null, which
     * selects a request without a photo. The reply text decides which toast, if any, is shown.
     */
    public void uploadImage(final Bitmap bitmap, final String tipoVisita, final String comentario) {

        class UploadImage extends AsyncTask<Bitmap, Void, String> {
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Bitmap... params) {

                //obtenemos imagen
                Bitmap bitmap = params[0];
                String uploadImage;
                String res;
                // With no bitmap, the request carries an empty imagen plus the visit type; with a
                // bitmap, it carries the encoded photo and no tipo field.
                if (bitmap == null) {
                    uploadImage = "";
                    Log.e("Log", "Entra a upload visita");
                    HashMap<String, String> data = new HashMap<>();

                    data.put("imagen", uploadImage);
                    data.put("tipo", tipoVisita);
                    // Both branches pass the server address from EntradaVE so the endpoint
                    // receives it as a form field.
                    data.put("servidor", EntradaVE.IP_Server);
                    res = rh.sendPostRequest(UPLOAD_VISITANTE, data);
                    Log.e("Log Res", res);
                    Log.e("UPLOAD Imagen:", UPLOAD_VISITANTE);

                } else {
                    // Encoding a full-quality JPEG can yield a very long string, and the next line
                    // writes all of it to the log.
                    uploadImage = getStringImage(bitmap);
                    Log.e("Log imagen", uploadImage);
                    HashMap<String, String> data = new HashMap<>();

                    data.put("imagen", uploadImage);
                    data.put("servidor", EntradaVE.IP_Server);
                    res = rh.sendPostRequest(UPLOAD_VISITANTE, data);
                    Log.e("Log Comparacion res", res);
                    Log.e("UPLOAD Visitante:", UPLOAD_VISITANTE);

                }
                return res;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("Log Comparacion s", s);
                // The reply is trimmed so that trailing whitespace or newlines do not stop the
                // exact matches below.
                String resultComapare = s.trim();
                // Only the replies "ok", "error" and "errorFoto" produce a toast; any other reply
                // is only logged.
                if (resultComapare.compareTo("ok") == 0) {
                    Log.e("Log CompEntra if", resultComapare);
                    Toast.makeText(VisitantesRegistroHoras.this, "Registro visita exitoso", Toast.LENGTH_LONG).show();
                }
                if (resultComapare.compareTo("error") == 0) {
                    Log.e("Log CompNoSubeFoto", resultComapare);
                    Toast.makeText(VisitantesRegistroHoras.this, "Registro visita fallido", Toast.LENGTH_LONG).show();
                }
                if (resultComapare.compareTo("errorFoto") == 0) {
                    Log.e("Log CompSNFoto", resultComapare);
                    Toast.makeText(VisitantesRegistroHoras.this, "Registro visita sin foto", Toast.LENGTH_LONG).show();
                }
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);

    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and Base64-encodes the bytes. DEFAULT flags
     * wrap the output into lines, and the receiver must accept that form.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_men, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both menu items do the same thing: they return to MainActivity with CLEAR_TOP, which
        // removes any activities above it in the task, and then finish this screen.
        switch (item.getItemId()) {
            case R.id.logout_out:
                Intent intentOut = new Intent(this.getApplicationContext(), MainActivity.class);
                intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentOut);
                finish();// Icono para Log In/Log Out (Logout)
                return true;
            case R.id.logout:// Icono para Log In/Log Out (Login)
                Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes this screen and always opens VisitantesRegistro, rather than returning to
        // whatever screen launched this one.
        finish();
        Intent intent = new Intent(VisitantesRegistroHoras.this, VisitantesRegistro.class);
        startActivity(intent);
    }

    /**
     * These lifecycle overrides only call the superclass; no state is saved or restored, so the
     * button texts and clave are rebuilt from the intent whenever onCreate runs again.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
