/*
 * Implements a fragment that looks up an employee NSS typed into a text field and, when the server
 * confirms it, saves it and opens the coordination settings screen. onCreateView creates the
 * shared HTTP helper, onActivityCreated caches the host activity and wires the button, and a click
 * runs input checks before starting a background task. The task calls existeUsuario and pidDevice
 * in that order, then the main thread maps the first call's reply to a toast and screen change, or
 * to an alert dialog. The helper, the activity reference and several views live in static fields,
 * so the static lookup methods can reach them.
 */
package com.miveria.planner1Lite.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.miveria.planner1Lite.CoordinacionConfiguracionActivity;
import com.miveria.planner1Lite.CoordinadorAcvitity;
import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.dao.FingerprintSDDao;
import com.miveria.planner1Lite.library.Httppostaux;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordinacionFragment extends Fragment
{
    private static final String TAG = "IdentificationFragment";

    // Datos para la API
    public static String idDevice = null;
    public static final String BITMAP_ID = "BITMAP_ID";

    /**
     * Set in onActivityCreated and used by every later step (view lookups, toasts, dialogs,
     * preferences), so nothing that needs it may run before that callback.
     */
    private static CoordinadorAcvitity mContext;

    public static Integer contadorHuella = 0;

    private static FingerprintSDDao dao;

    private ListView listView;

    private ImageView imageView;

    private int PICK_IMAGE_REQUEST = 1;

    /** Datos para conexion HTTP */
    // Instancia de Httppostaux usada para las peticiones al servidor.
    static Httppostaux post;

    @ViewInject(R.id.etName)
    static EditText etName;

    @ViewInject(R.id.etPageId)
    static EditText etPageId;

    @ViewInject(R.id.cbShowImg)
    static CheckBox cbShowImg;

    @ViewInject(R.id.ivFinger)
    static ImageView ivFinger;

    @ViewInject(R.id.btnIdent)
    Button btnIdent;

    public static Integer contador1 = 0;
    /**
     * The string references are read from EntradaVE once, when this class is initialized, not on
     * each request.
     */
    static String id, URL_connect = EntradaVE.insertConnect,
            URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO,
            URL_HEXSTR = EntradaVE.URL_HEXSTR, URL_NOMBRE = EntradaVE.nombreConnect,
            URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE, URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO,
            URL_INSERTA_ASISTENCIA = EntradaVE.URL_INSERTA_ASISTENCIA,
            horaPico = "";

    static String noEmpleado;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inicializa el objeto post para la conexion con el Servidor
        post = new Httppostaux();
        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fingerprint_coordinacion_fragment, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The host must be a CoordinadorAcvitity, otherwise this cast throws ClassCastException.
        mContext = (CoordinadorAcvitity)getActivity();
        init();
    }

    private void init()
    {
        // Views are found through the activity rather than the fragment's own view; this works
        // because the fragment layout is attached by the time onActivityCreated runs.
        etPageId = (EditText) mContext.findViewById(R.id.etPageId);
        btnIdent = (Button) mContext.findViewById(R.id.btnIdent);
        dao = new FingerprintSDDao(mContext);

        btnIdent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                btnIdent_onClick(v);
            }
        });
    }

    public void btnIdent_onClick(View v)
    {

        /** SEGUNDO PUNTO. BUSCA EL ID PARA VALIDARLO EN SERVIDOR  */

        //Hide Keyboard, keep the field editable
        InputMethodManager inputManager = (InputMethodManager)
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When nothing has focus, a null window token is passed instead of calling getWindowToken
        // on a null view.
        inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        etPageId.setEnabled(true);
        etPageId.setFocusable(true);
        etPageId.setFocusableInTouchMode(true);

        String pageId = etPageId.getText().toString().trim();

        // Holds the same trimmed text as pageId and is stored before validation, so it also keeps
        // empty or non-numeric input.
        noEmpleado = etPageId.getText().toString().trim();
        //Validation for front-end
        if(TextUtils.isEmpty(pageId))
        {
            UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_not_null);
            etPageId.setFocusable(true);
            etPageId.setEnabled(true);
        }
        else if (!TextUtils.isDigitsOnly(pageId))
        {
            UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_need_digits);
        }
        else
        {
            // Realiza el paso de Buscar Usuario en API
            buscaUsuario(pageId);
        }
    }

    /**
     * Realiza la validación de NSS.
     * @param pid NSS del empleado a buscar
     */
    private void buscaUsuario(final String pid)
    {
        // A local class so onPostExecute can use the final pid parameter when saving the confirmed
        // NSS.
        class UsuarioExiste extends AsyncTask<String, Void, String>
        {
            String pidUsDevice;
            Boolean enDisp;
            ProgressDialog loading;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable; dismissing it does not stop the
                // running task, but onPostExecute then drops its result.
                loading = ProgressDialog.show(mContext, "Buscando...",null,true,true);
            }
            @Override
            protected String doInBackground(String... params)
            {
                // Runs off the main thread and makes two blocking requests in sequence; only the
                // first one's reply decides what the user sees.
                String id = params[0];
                Log.e("ID EX USUARIO:", id);
                String result = existeUsuario(id);
                // The device-side reply is kept in pidUsDevice; its "json_err" or empty results do
                // not affect the outcome shown.
                pidUsDevice = pidDevice(id, idDevice);
                Log.e("EXISTE USUARIO:", URL_EX_USUARIO);
                return result;
            }
            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);
                // A cancelled dialog or a fragment no longer on screen means the user left this lookup.
                if (!isAdded() || !loading.isShowing())
                {
                    return;
                }
                // Dismisses the dialog once, on the main thread, before any toast, dialog or
                // activity switch.
                loading.cancel();
                Log.e("RESULT EX USUARIO:", s);
                // The reply is never null, because existeUsuario starts from "" and only replaces
                // it with a non-null string.
                if(s.equals("ok")) {
                    UIHelper.ToastMessage(mContext, R.string.nss_existente);
                    /** Aqui cambiamos la actividad  */
                    SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Salva Id del usuario
                    editor.putString("IdUsuarioTE", pid);
                    // commit writes synchronously, so the id is on disk under "IdUsuarioTE" in
                    // "PREFERENCES" before the next activity starts.
                    editor.commit();

                    Intent i = new Intent(mContext, CoordinacionConfiguracionActivity.class);
                    startActivity(i);
                }
                else if(s.equals("") || s.equals("json_err"))
                {
                    HerramientasActivity.showSimpleDialog(mContext,
                            "Alerta.",
                            "Algo esta mal.\n" +
                                    "\n1. Favor de revisar conexión.");
                }
                else
                {
                    // Any other server value, such as a reply other than "ok", is treated as an
                    // unknown NSS.
                    HerramientasActivity.showSimpleDialog(mContext,
                            "Alerta.",
                            "No existe ese NSS de empleado revisar los siguiente:\n\n" +
                                    "1. Revisar que este bien escrito el NSS. \n" +
                                    "2. Favor de cargar empleado en sistema.");
                }
            }
        }
        UsuarioExiste ui = new UsuarioExiste();
        ui.execute(pid);
    }

    /**
     * Sends the id as a single POST pair and returns the first row's "existeUsuario" value. For
     * example, [{"existeUsuario":"ok"}] returns "ok". A null or empty array returns "json_err",
     * and a first row without that key returns "".
     */
    public static String existeUsuario(String id)
    {
        String existeUss = "";
        Log.e("id ex_usuario", id);
        ArrayList< NameValuePair > nameValuePairs = new ArrayList < NameValuePair > ();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_EX_USUARIO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);
        // The length check keeps getJSONObject(0) from being called on an empty array.
        if(jdata!=null && jdata.length() > 0)
        {
            try
            {
                JSONObject json_data = jdata.getJSONObject(0); //read first row
                existeUss = json_data.getString("existeUsuario");
            }
            catch (JSONException e)
            {
                // The exception is only printed, so the method still returns the initial empty
                // string instead of throwing.
                e.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);
        }
        else
        {
            Log.e("JSON  " , "ERROR");
            existeUss = "json_err";
        }
        return existeUss;
    }

    /**
     * Same request-and-parse pattern as existeUsuario, but it also posts idDevice, which may still
     * be null, and reads "pidDevice" from the first row; it returns "json_err" when there is no
     * data and "" when the key is missing.
     */
    public static String pidDevice(String id, String idDevice)
    {
        String pidDevice = "";
        Log.e("id ex_usuario", id);
        ArrayList< NameValuePair > nameValuePairs = new ArrayList < NameValuePair > ();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
        Log.e("URL de Conexion:", URL_PID_DEVICE);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_PID_DEVICE);
        if(jdata!=null && jdata.length() > 0)
        {
            try
            {
                JSONObject json_data = jdata.getJSONObject(0); //read first row
                pidDevice = json_data.getString("pidDevice");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            Log.e("PID DEVICE", pidDevice);
        }
        else
        {
            Log.e("JSON  " , "ERROR");
            pidDevice = "json_err";
        }
        return pidDevice;
    }
}
