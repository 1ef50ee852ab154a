/*
 * Sign-in screen that checks a user name and password against a remote endpoint, then opens the
 * regular or the supervisor screen depending on the answer. Tapping the sign-in button first
 * rejects empty fields locally. It then runs asynclogin, which checks connectivity and calls
 * loginstatus off the main thread. loginstatus hashes the password with md5 and posts both values
 * through Httppostaux to URL_connect. onPostExecute maps the returned code string to the next
 * screen, an error toast with vibration, or an alert dialog, while the class also exposes the
 * server endpoint URLs as public static strings and the helpers showDialog and md5.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntradaVE extends Activity {

    public static  String IP_Server = System.getProperty("planner1Lite.server", "server.example");
    public static  String protocolo = System.getProperty("planner1Lite.scheme", "https") + "://";
    public static  String carpeta = "app/appplanner1";
    /**
     * Every URL below is concatenated once when the class loads, so reassigning IP_Server,
     * protocolo or carpeta afterwards leaves these strings unchanged.
     */
    public static  String insertConnect = protocolo + IP_Server+ "/"+ carpeta +"/insert_v3.php";
    public static  String salidaConnect = protocolo + IP_Server+ "/"+ carpeta +"/insert_salida_v3.php";
    public static  String URL_HEXSTR    = protocolo + IP_Server+ "/"+ carpeta +"/getFeatureData.php";
    public static  String nombreConnect = protocolo + IP_Server+ "/"+ carpeta +"/idBuscaNombre.php";
    public static  String URL_EX_USUARIO = protocolo + IP_Server+ "/"+ carpeta +"/buscaUsuario_v1.php";
    public static final String UPLOAD_URL = protocolo + IP_Server + "/"+ carpeta +"/subirHuella.php";
    public static final String GET_IMAGE_URL = protocolo + IP_Server+ "/"+ carpeta +"/getAllImages.php";
    public static final String GET_SINGLE_IMAGE_URL = protocolo + IP_Server + "/"+ carpeta +"/getHuella.php";
    public static  String URL_connect   = protocolo + IP_Server+ "/"+ carpeta +"/acces.php";
    public static  String URL_UPDATE_GPS = protocolo + IP_Server+ "/"+ carpeta +"/insertaGPS.php";
    public static  String URL_UBICACIONES = protocolo + IP_Server+ "/"+ carpeta +"/buscaUbicaciones_v3.php";
    public static  String URL_CLIENTES = protocolo + IP_Server+ "/"+ carpeta +"/buscaClientes.php";
    public static  String URL_PID_DEVICE = protocolo + IP_Server+ "/"+ carpeta +"/pidUsuarioDevice.php";
    public static  String URL_NO_EMPLEADO = protocolo + IP_Server+ "/"+ carpeta +"/noEmpleadoDevice.php";
    public static  String URL_EVENTOS = protocolo + IP_Server + "/"+ carpeta +"/buscaEventos.php";
    public static  String UPLOAD_EVENTO = protocolo + IP_Server + "/"+ carpeta +"/subirEvento.php";
    public static  String URL_TIPO_VISITANTE = protocolo + IP_Server + "/"+ carpeta +"/buscaTipoVisitante.php";
    public static  String UPLOAD_VISITANTE = protocolo + IP_Server + "/"+ carpeta +"/subirVisitante.php";
    public static  String URL_INSERTA_ASISTENCIA = protocolo + IP_Server + "/"+ carpeta +"/insert_asistencias.php";
    public static  String URL_INSERTA_HORARIO = protocolo + IP_Server + "/"+ carpeta +"/insertar_horario.php";
    public static  String URL_INSERTA_TURNO_EXTRA = protocolo + IP_Server + "/"+ carpeta +"/inserta_turno_extra.php";
    public static  String URL_INSERTA_UBICACION = protocolo + IP_Server + "/"+ carpeta +"/inserta_ubicacion.php";
    public static  String URL_COORIDNACION_INCIDENCIA_TE = protocolo + IP_Server + "/"+ carpeta +"/incidenciasTeCoordinacion.php";
    public static  String URL_USUARIOS = protocolo + IP_Server + "/"+ carpeta +"/buscaUsuarios.php";
    public static  String UPLOAD_COORDINACION = protocolo + IP_Server +"/"+ carpeta +"/subirCoordinacion.php";
    public static  String URL_COORIDNACION_INCIDENCIA_FALTANTE = protocolo + IP_Server + "/"+ carpeta +"/incidenciasFaltanteCoordinacion.php";
    public static  String UPLOAD_FOTO_ASISTENCIA = protocolo + IP_Server + "/"+ carpeta +"/subirFotoAsistencia.php";
    public static  String URL_UBICACIONES_CERCANAS = protocolo + IP_Server + "/"+ carpeta +"/buscaUbicacionesCercanas_vDev.php";
    public static  String URL_VISITANTES_REGISTRO = protocolo + IP_Server + "/"+ carpeta +"/visitantesRegistro.php";
    public static  String URL_INSERTA_HORA_ENTRADA_REAL = protocolo + IP_Server + "/"+ carpeta +"/subirHoraReal.php";
    public static  String UPLOAD_FOTO_VISITANTE = protocolo + IP_Server + "/"+ carpeta +"/subirFotoVisitante.php";
    public static  String URL_EX_ALIAS = protocolo + IP_Server + "/"+ carpeta +"/existeAlias.php";
    public static  String URL_GET_USUARIOS = protocolo + IP_Server + "/"+ carpeta +"/getUsuarios.php";
    public static  String URL_UPDATE_ALIAS = protocolo + IP_Server + "/"+ carpeta +"/updateAlias.php";
    public static  String URL_UBICACIONES_ASISTENCIA = protocolo + IP_Server + "/"+ carpeta +"/getUbicacionesAsistencia.php";
    public static  String URL_ASISTENCIAS_UBICACION = protocolo + IP_Server + "/"+ carpeta +"/getAsistenciasUbicacion.php";
    public static  String URL_AUDITOR_DISPOSITIVOS = protocolo + IP_Server + "/"+ carpeta +"/insertAuditorias.php";
    public static  String URL_INSERTA_ASISTENCIA_FRIENDLY = protocolo + IP_Server + "/"+ carpeta +"/insertar_asistencia_sin.php";


    /**
     * Created in onCreate and used by loginstatus from the background thread, so sign-in relies on
     * onCreate having run first.
     */
    Httppostaux post;
    EditText user;
    EditText pass;
    TextView registrar;
    Button blogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_screen);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_main);

        post = new Httppostaux();
        user = (EditText) findViewById(R.id.etUserName);
        pass = (EditText) findViewById(R.id.etPass);

        blogin = (Button) findViewById(R.id.btnSingIn);
        registrar = (TextView) findViewById(R.id.registrar);
        registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EntradaVE.this, SignUpActivity.class));
            }
        });


        blogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String usuario = user.getText().toString();
                String passw = pass.getText().toString();

                // Only non-empty input reaches the network; empty fields give the same toast and
                // vibration as a rejected login.
                if (checklogindata(usuario,passw) ==true){
                    asynclogin tareaasincrona = new asynclogin();
                    tareaasincrona.execute(usuario,passw);
                }else{
                    err_login();
                }

            }
        });

    }

    protected void onPause() {
        super.onPause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back closes this screen, and the event is still passed on to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Checks only for empty strings: whitespace-only input passes, and a null argument would throw
     * because equals is called on it.
     */
    public boolean checklogindata (String username , String password){
        if (username.equals("") || password.equals("")){
            Log.e("Login ui", "checklogindata user or pass error");
            return false;
        }else{
            return true;
        }

    }

    /**
     * Runs the sign-in off the UI thread. The params are the user name then the password, and the
     * result string is one of ok, ok-sup, err, err-con or null, which onPostExecute reads.
     */
    public class asynclogin extends AsyncTask< String, String, String > {


        /**
         * These shadow the outer EditText fields of the same names; inside this task, user and
         * pass are the plain strings taken from params.
         */
        String user,pass;
        ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog( EntradaVE.this);
            pDialog.setMessage("Autenticando....");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground( String... params ) {
            user = params[0];
            pass = params[1];


            Boolean conexionES = isOnline();
            Log.e ("Conexion ES", String.valueOf(conexionES));

            // Without an active network no request is made and err-con is returned.
            if ( conexionES == true) {

                // Mapping: 1 gives ok, 2 gives ok-sup and 0 gives err; any other value, such as -1
                // after a JSON parse error, gives null.
                if (loginstatus(user, pass) == 1 ) {
                    return "ok";

                } else if (loginstatus(user, pass) == 2) {
                    return "ok-sup";

                } else if (loginstatus(user, pass) == 0) {
                    return "err";
                } else {
                    return null;
                }

            }else{

                return "err-con";
            }

        }



        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first so every outcome, including null, clears the progress
            // indicator.
            pDialog.dismiss();

            Log.e("onPostExecute", "" + result);

            // null means loginstatus returned a code other than 0, 1 or 2, and it is shown as an
            // ordinary login error.
            if (result == null) {
                Log.e("Resultado", "" + result);
                err_login();
            } else {
                Log.e("Resultado", "" + result);
                if (result.equals("ok")) {
                    Intent i = new Intent( EntradaVE.this, MainActivity.class);
                    startActivity(i);
                    super.cancel(true);
                }
                if (result.equals("ok-sup")) {
                    startActivity(new Intent(EntradaVE.this, SupervisorActivity.class));
                    super.cancel(true);
                }

                if (result.equals("err")) {
                    err_login();
                }

                // err-con gets an alert rather than a toast, with the message taken from the
                // error_conexion string resource.
                if (result.equals("err-con")) {
                    showDialog(EntradaVE.this, "Alerta." , getApplicationContext().getString(R.string.error_conexion));
                }

            }
        }
    }

    /**
     * A null title leaves the dialog untitled; the single button has no listener, so pressing it
     * only closes the dialog.
     */
    public static void showDialog(Activity activity, String title,
                                  CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton("Entendido", null);
        builder.show();
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or an empty string if MD5 is
     * unavailable. The input bytes come from getBytes with the platform default charset.
     */
    public static final String md5(final String toEncrypt) {
        String digest = "";
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(toEncrypt.getBytes());
            final byte[] bytes = digester.digest();
            final StringBuilder hexstr = new StringBuilder();
            String pre;
            for (final byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0..255. For example, byte -1
                // becomes 255 and gives ff, while byte 10 gives a, which the next line pads to 0a
                // so every byte takes two characters.
                pre = Integer.toHexString(b & 0xFF);
                if (pre.length() == 1) hexstr.append("0");
                hexstr.append(pre);
            }
            digest = hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }


    public void err_login (){
        Vibrator vibrator;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms before the toast; both are used for empty fields and for rejected or
        // unreadable server answers.
        vibrator.vibrate(200);
        Toast toast1 = Toast.makeText(getApplicationContext(),"Error: Nombre de usuario o password incorrectos", Toast.LENGTH_SHORT);
        toast1.show();
    }

    /**
     * Posts usuario and the MD5 of password to URL_connect, then reads logstatus from the first
     * object of the returned JSON array. Returns 0 for a null or empty array and 1 or 2 as sent.
     * Otherwise it returns whatever logstatus holds: 0 as sent, -1 if parsing failed, or any other
     * server value unchanged.
     */
    public int loginstatus(String username, String password){

        // -1 marks no readable status and is kept if getJSONObject or getInt throws.
        int logstatus = -1;
        String passMD5;

        passMD5 = md5(password);

        ArrayList<NameValuePair> postparameters2send= new ArrayList<NameValuePair>();
        postparameters2send.add(new BasicNameValuePair("usuario",username));
        postparameters2send.add(new BasicNameValuePair("password",passMD5));

        JSONArray jdata= post.getserverdata(postparameters2send, URL_connect);

        // Only the first element is read; any further elements in the array are ignored.
        if (jdata!=null && jdata.length() > 0){

            JSONObject json_data;
            try {
                json_data = jdata.getJSONObject(0);
                logstatus=json_data.getInt("logstatus");

                Log.e("loginstatus", "logstatus= "+logstatus );
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // Status 0 only logs here and falls through to the final return, which yields 0.
            if (logstatus==0)
            {
                Log.e("loginstatus ", "invalido");
            }
            else
            {
                if (logstatus == 1) {
                    Log.e("loginstatus ", "valido");
                    return 1;
                } else {
                    if (logstatus == 2) {
                        Log.e("loginstatus ", "valido supervisor");
                        return 2;
                    }

                }
            }
        }else
        {
            Log.e("JSON  ", "ERROR");
            return 0;
        }
        return logstatus;
    }



    /**
     * A connection that is still being set up counts as online; a null active network means
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
