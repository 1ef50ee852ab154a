/*
 * Looks up a typed employee number on the server and opens the client list when the user exists.
 * The button handler checks that the trimmed text is non-empty and all digits, then starts a
 * background task. That task posts the id to two server endpoints through the shared Httppostaux
 * and reads the first JSON object each one returns. Only the existence answer decides the outcome.
 * "ok" saves the id in the "PREFERENCES" shared preferences and starts ClientesListMatriz, and any
 * other answer shows an alert. Views, DAO, helper and host activity sit in static fields set in
 * onCreateView and onActivityCreated, so the click path depends on init having run.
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

import com.miveria.planner1Lite.ClientesListMatriz;
import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.UbicacionMatrizActivity;
import com.miveria.planner1Lite.dao.FingerprintSDDao;
import com.miveria.planner1Lite.library.Httppostaux;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbicacionMatrizFragment extends Fragment {
	private static final String TAG = "IdentificationFragment";
	public static final String BITMAP_ID = "BITMAP_ID";

	@ViewInject(R.id.ivFinger)
	static ImageView ivFinger;

	@ViewInject(R.id.etName)
	static EditText etName;

	@ViewInject(R.id.etPageId)
	static EditText etPageId;

	static String id , noEmpleado;

	@ViewInject(R.id.cbShowImg)
	static CheckBox cbShowImg;

	private ListView listView;
	private static FingerprintSDDao dao;
	private static UbicacionMatrizActivity mContext;
    /**
     * Static and replaced on every onCreateView, so existeUsuario and pidDevice only work after a
     * view of this fragment has been created.
     */
    static Httppostaux post;

	/**
	 * Read by the lookup task and sent as the "idDevice" request parameter; this class never
	 * assigns it.
	 */
	public static String idDevice;

	@ViewInject(R.id.btnIdent)
	Button btnIdent;

	private ImageView imageView;
	private int PICK_IMAGE_REQUEST = 1;

	public static Integer contadorHuella = 0;
	public static Integer contador1 = 0;

	/**
	 * These strings are copied from EntradaVE once, when this class is initialised, so a later
	 * reassignment of an EntradaVE field does not reach these copies.
	 */
	static String URL_connect = EntradaVE.insertConnect;
    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
    static String URL_HEXSTR = EntradaVE.URL_HEXSTR;
	static String URL_NOMBRE = EntradaVE.nombreConnect;
	static String URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE;
	static String URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO;
	static String URL_INSERTA_ASISTENCIA = EntradaVE.URL_INSERTA_ASISTENCIA;
	static String horaPico = "";



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Writes the static helper through the instance, so every fragment instance shares the
		// newest one.
		this.post = new Httppostaux();
		Log.i(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.fingerprint_eventos_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		mContext = (UbicacionMatrizActivity) getActivity();
		init();
	}

	private void init() {
		// Views are looked up through the activity rather than the inflated view, which works
		// because the fragment view is attached by the time onActivityCreated runs.
		etPageId = (EditText) mContext.findViewById(R.id.etPageId);
		btnIdent = (Button) mContext.findViewById(R.id.btnIdent);
		dao = new FingerprintSDDao(mContext);
		btnIdent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnIdent_onClick(v);
			}
		});
	}

	/**
	 * Valida el No. de empleado capturado y busca el usuario en el servidor
	 */
	public void btnIdent_onClick(View v) {
		InputMethodManager inputManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus may be null when nothing has focus, and then a null token is passed.
		inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		etPageId.setEnabled(true);
		etPageId.setFocusable(true);
		etPageId.setFocusableInTouchMode(true);

		String pageId = etPageId.getText().toString().trim();
		// The same trimmed text is kept in the static noEmpleado for code outside this method.
		noEmpleado = etPageId.getText().toString().trim();

		// The empty check must come first because TextUtils.isDigitsOnly("") returns true. For
		// example, " 123 " trims to "123" and passes, while "12a" fails the digit check below.
		if (TextUtils.isEmpty(pageId)) {
			UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_not_null);
			etPageId.setFocusable(true);
			etPageId.setEnabled(true);
			return;
		}

		if (!TextUtils.isDigitsOnly(pageId)) {
			UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_need_digits);
			return;
		}
		buscaUsuario(pageId);
	}

    private void buscaUsuario(final String pid) {
        // A local AsyncTask runs both network calls off the UI thread and handles the answer back
        // on it.
        class UsuarioExiste extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            String pidUsDevice;
            Boolean enDisp;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cancelable dialog; it is closed in onPostExecute once both requests finish. If the
                // user cancels it, onPostExecute drops the result.
                loading = ProgressDialog.show(mContext, "Buscando...", null, true, true);

            }
            @Override
            protected String doInBackground(String... params) {
                String id = params[0];
                Log.e("ID EX USUARIO:", id);
                // The two requests run one after the other on the worker thread, and only
                // existeUsuario's answer is returned to onPostExecute.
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
                // Possible answers are "ok", "" when the JSON lacks the field or fails to parse,
                // "json_err" when no data came back, and any other server text, which is treated
                // as an unknown employee.
                if (s.equals("ok")) {
                    UIHelper.ToastMessage(mContext, R.string.nss_existente);

                    SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Stores the id that was looked up under three keys; commit writes
                    // synchronously, so the values are on disk before the next activity starts.
                    editor.putString("hIdUsuario", pid);
                    editor.putString("idUsuarioIns", pid);
                    editor.putString("usuarioMatriz", pid);
                    editor.commit();
                    Intent i = new Intent(mContext, ClientesListMatriz.class);
                    startActivity(i);
                } else {
                    if (s.equals("") || s.equals("json_err")) {
                        HerramientasActivity.showSimpleDialog(mContext, "Alerta.",
                                "Algo esta mal.\n\n1. Favor de revisar conexión.");
                    } else {
                        HerramientasActivity.showSimpleDialog(mContext, "Alerta.",
                                "No existe ese No. de empleado revisar los siguiente:\n\n" +
                                        "1. Revisar que este bien escrito el No. Empleado. \n" +
                                        "2. Favor de cargar empleado en sistema.");
                    }
                }
            }
        }

        UsuarioExiste ui = new UsuarioExiste();
        ui.execute(pid);
    }

    /**
     * Returns the "existeUsuario" string from the first array element, "" on a JSON error, or
     * "json_err" for a null or empty array. It never returns null.
     */
    public static String existeUsuario(String id) {
        String existeUss = "";
        Log.e("id ex_usuario", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));

        Log.e("URL de Conexion:", URL_EX_USUARIO);

        JSONArray jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);

        // 3. get result  message
        if (jdata != null && jdata.length() > 0) {
        try {
            JSONObject json_data;
            // Only the first element is read, and any further objects in the array are ignored.
            json_data = jdata.getJSONObject(0);
            existeUss = json_data.getString("existeUsuario");
        } catch (JSONException e) {
            e.printStackTrace();
        }
            Log.e("Existe Usuario", existeUss);
        } else {
        Log.e("JSON  ", "ERROR");
            existeUss = "json_err";
        }

        return existeUss;
    }

    /**
     * Works like existeUsuario but also sends idDevice and reads the "pidDevice" field, with the
     * same "" and "json_err" fallbacks.
     */
    public static String pidDevice(String id, String idDevice) {
        String pidDevice = "";
        Log.e("id ex_usuario", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));

        Log.e("URL de Conexion:", URL_PID_DEVICE);

        JSONArray jdata = post.getserverdata(nameValuePairs, URL_PID_DEVICE);

        // 3. get result  message
        if (jdata != null && jdata.length() > 0) {
        try {
            JSONObject json_data;
            json_data = jdata.getJSONObject(0);
            pidDevice = json_data.getString("pidDevice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
            Log.e("PID DEVICE", pidDevice);
        } else {
        Log.e("JSON  ", "ERROR");
            pidDevice = "json_err";
        }

        return pidDevice;
    }
}
