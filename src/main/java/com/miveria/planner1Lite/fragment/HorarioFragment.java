/*
 * Lets the user type an employee number and checks it against a server before opening the hours
 * screen. The button click hides the keyboard, rejects an empty or non-numeric entry, and then
 * starts a background task. That task asks the server whether the user exists and also fetches the
 * user's device pid. On an "ok" answer it saves the id in shared preferences under "hIdUsuario"
 * and starts HorasActivity; otherwise it shows an alert dialog. The static views, context and HTTP
 * helper are shared by the instance code and the static lookup methods, so onCreateView and
 * onActivityCreated must run before any lookup.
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

import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.HorarioActivity;
import com.miveria.planner1Lite.HorasActivity;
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

public class HorarioFragment extends Fragment{

    private static final String TAG = "IdentificationFragment";
    public static final String BITMAP_ID = "BITMAP_ID";
    /**
     * Set in onActivityCreated. init, the click handler and the lookup task all read it, so none
     * of them may run before that callback.
     */
    private static HorarioActivity mContext;
    private static FingerprintSDDao dao;

    public static Integer contadorHuella = 0;
    public static  Integer contador1 = 0;

    @ViewInject(R.id.etPageId) static EditText etPageId;
    @ViewInject(R.id.btnIdent) Button btnIdent;
    @ViewInject(R.id.ivFinger) static ImageView ivFinger;
    @ViewInject(R.id.etName) static EditText etName;
    @ViewInject(R.id.cbShowImg) static CheckBox cbShowImg;

    static String id;
    static String noEmpleado;

    private ListView listView;
    private ImageView imageView;

    /**
     * Static so that existeUsuario and pidDevice can use it. If they run before any onCreateView
     * has assigned it, they throw a NullPointerException.
     */
    static Httppostaux post;

    static String URL_connect = EntradaVE.insertConnect;
    static  String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
    static  String URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO;
    static String URL_HEXSTR = EntradaVE.URL_HEXSTR;
    static String URL_NOMBRE = EntradaVE.nombreConnect;
    static  String URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE;
    static String URL_INSERTA_ASISTENCIA = EntradaVE.URL_INSERTA_ASISTENCIA;

    private int PICK_IMAGE_REQUEST = 1;

    /**
     * This class never assigns this field, so the pid lookup sends whatever value outside code has
     * stored here, or null.
     */
    public static String idDevice;
    static String horaPico= "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new helper is created each time the view is created, replacing the shared static one.
        post = new Httppostaux();

        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fingerprint_horario_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a HorarioActivity, or this cast throws a ClassCastException.
        mContext = (HorarioActivity) getActivity();
        init();

    }

    private void init() {
        // Views are found through the activity rather than the inflated view. This works because
        // the fragment's layout is attached by the time onActivityCreated runs.
        etPageId = (EditText) mContext.findViewById(R.id.etPageId);

        btnIdent = (Button) mContext.findViewById(R.id.btnIdent);

        // create FingerprintSDDao
        dao = new FingerprintSDDao(mContext);

        btnIdent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnIdent_onClick(v);
            }
        });


    }

    public void btnIdent_onClick(View v) {
        // 關閉軟鍵盤
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When nothing has focus, a null token is passed instead of calling getWindowToken on a
        // missing view.
        inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        etPageId.setEnabled(true);
        etPageId.setFocusable(true);
        etPageId.setFocusableInTouchMode(true);
        // Trimming turns "  0457 " into "0457". noEmpleado gets the same trimmed text.
        String pageId = etPageId.getText().toString().trim();

        noEmpleado = etPageId.getText().toString().trim();

        // The empty check must come first because TextUtils.isDigitsOnly("") returns true. For
        // example, "12a" gets the digits message, while "0457" goes on to the server lookup.
        if (TextUtils.isEmpty(pageId)) {
            UIHelper.ToastMessage(mContext,
                    R.string.fingerprint_msg_page_id_not_null);
            etPageId.setFocusable(true);
            etPageId.setEnabled(true);
        }else if (!TextUtils.isDigitsOnly(pageId)) {
            UIHelper.ToastMessage(mContext,
                    R.string.fingerprint_msg_page_id_need_digits);
        } else {
            buscaUsuario(pageId);

        }
    }

    private void buscaUsuario(final String pid){

        class UsuarioExiste extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            Boolean enDisp;
            String pidUsDevice;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The last argument lets the user cancel the dialog. Cancelling it does not stop
                // the task, but onPostExecute then drops its result.
                loading = ProgressDialog.show(mContext, "Buscando...", null, true, true);
            }
            @Override
            protected String doInBackground(String... params) {
                // Both requests run one after the other on the worker thread. Only the existence
                // answer is returned to onPostExecute.
                String id = params[0];
                Log.e("ID EX USUARIO:", id);

                String result = existeUsuario(id);
                pidUsDevice = pidDevice(id, idDevice);

                Log.e("EXISTE USUARIO:", URL_EX_USUARIO);

                return result;
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A cancelled dialog or a fragment no longer on screen means the user left this lookup.
                if (!isAdded() || !loading.isShowing()) {
                    return;
                }
                loading.cancel();

                Log.e("RESULT EX USUARIO:", s);

                // s is never null, because existeUsuario starts from "" and only ever replaces
                // that with a server string or "json_err".
                if(s.equals("ok")){
                    UIHelper.ToastMessage(mContext,
                            R.string.nss_existente);

                    //crear el objeto sharedpreferences y declarar el editor
                    SharedPreferences settings= mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                    // The saved id is the trimmed one that was looked up.
                    SharedPreferences.Editor editor = settings.edit();
                    //poner los valores obtenidos


                    editor.putString("hIdUsuario", pid);

                    //mandar a guardar los datos
                    editor.commit();

                    // commit writes synchronously, so the saved id is stored before the next
                    // activity starts.
                    Intent i = new Intent(mContext, HorasActivity.class);
                    startActivity(i);

                }else if(s.equals("") || s.equals("json_err")){
                    //se mostrara mensaje de error en la conexion en un dialogo simple
                    HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "Algo esta mal." +
                            "\n\n1. Favor de revisar conexión.");
                }else{
                    HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese NSS de empleado revisar los siguiente:" +
                            "\n\n1. Revisar que este bien escrito el NSS. " +
                            "\n2. Favor de cargar empleado en sistema.");
                }


            }
        }
        UsuarioExiste ui = new UsuarioExiste();
        ui.execute(pid);
    }

    //    consulta en el servidor si existe el usuario con ese id
    public static String existeUsuario(String id){
        String existeUss = "";

        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id",id));

        Log.e("URL de Conexion:", URL_EX_USUARIO);

        JSONArray jdata=post.getserverdata(nameValuePairs, URL_EX_USUARIO);

        // For example, a reply of [{"existeUsuario":"ok"}] returns "ok", while [] returns
        // "json_err".
        if(jdata!=null && jdata.length() > 0){

            JSONObject json_data;
            try {
                json_data = jdata.getJSONObject(0);

                // Only the first array element is read; any further elements are ignored.
                existeUss = json_data.getString("existeUsuario");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);

        }else {
            Log.e("JSON  ", "ERROR");
            existeUss="json_err";

        }

        return existeUss;
    }




    //    consulta en el servidor el pid del usuario en el dispositivo
    public static String pidDevice(String id, String idDevice){
        String pidDevice = "";

        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id",id));
        nameValuePairs.add(new BasicNameValuePair("idDevice",idDevice));

        Log.e("URL de Conexion:", URL_PID_DEVICE);

        JSONArray jdata=post.getserverdata(nameValuePairs, URL_PID_DEVICE);

        if(jdata!=null && jdata.length() > 0){

            JSONObject json_data;
            try {
                json_data = jdata.getJSONObject(0);

                pidDevice = json_data.getString("pidDevice");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("PID DEVICE", pidDevice);

        }else {
            Log.e("JSON  ", "ERROR");
            // The "json_err" marker lets callers tell a missing reply apart from an unreadable
            // one, which leaves "".
            pidDevice="json_err";

        }

        return pidDevice;
    }



}
