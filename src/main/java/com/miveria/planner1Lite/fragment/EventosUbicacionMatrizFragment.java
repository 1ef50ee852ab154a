/*
 * Checks an employee number typed on screen against a remote service and, when the service answers
 * "ok", stores that number in shared preferences and opens the client list. onCreateView puts a
 * new Httppostaux in the static post field, and both static lookup methods send their requests
 * through it, so they depend on the view having been created first. onActivityCreated keeps the
 * host activity in a static field and wires the button. A click validates the text and starts a
 * background task, which posts the id to two URLs off the main thread. Back on the main thread,
 * the first answer decides between a dialog and the next screen.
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
import com.miveria.planner1Lite.EventosClientesListMatriz;
import com.miveria.planner1Lite.EventosUbicacionMatrizActivity;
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

public class EventosUbicacionMatrizFragment extends Fragment {

	public static final String BITMAP_ID = "BITMAP_ID";

	@ViewInject(R.id.etPageId)
	static EditText etPageId;

	@ViewInject(R.id.ivFinger)
	static ImageView ivFinger;

	@ViewInject(R.id.btnIdent)
	Button btnIdent;

	@ViewInject(R.id.cbShowImg)
	static CheckBox cbShowImg;

	@ViewInject(R.id.etName)
	static EditText etName;

	private static final String TAG = "IdentificationFragment";

	private static FingerprintSDDao dao;

	static String id;

	public static String idDevice;

	private ListView listView;
	private ImageView imageView;
	private int PICK_IMAGE_REQUEST = 1;

	private static EventosUbicacionMatrizActivity mContext;

	public static Integer contadorHuella = 0;

	public static Integer contador1 = 0;

	//Variables de conexion
	static String URL_connect = EntradaVE.insertConnect;

	static String noEmpleado;

	static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;

	static String URL_HEXSTR = EntradaVE.URL_HEXSTR;

	static String URL_NOMBRE = EntradaVE.nombreConnect;

	static String URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE;

	static String URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO;

	static String URL_INSERTA_ASISTENCIA = EntradaVE.URL_INSERTA_ASISTENCIA;

	static Httppostaux post;

	static String horaPico = "";






	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Static so that existeUsuario and pidDevice can reach it; a lookup made before this line
		// runs would call getserverdata on a null post.
		post = new Httppostaux();



		Log.i(TAG, "onCreateView()");

		View v = inflater.inflate(R.layout.fingerprint_eventos_fragment, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if another activity hosts this fragment, and init()
		// and every later call read mContext.
		mContext = (EventosUbicacionMatrizActivity) getActivity();

		init();

	}

	private void init() {
		// Views are found through the activity, not through the inflated fragment view, so they
		// must already be in the activity's hierarchy when onActivityCreated runs.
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

	public void btnIdent_onClick(View v){
		InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
		// getCurrentFocus() is null when nothing has focus, so the null check avoids dereferencing
		// it and passes a null token instead.
		inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		etPageId.setEnabled(true);
		etPageId.setFocusable(true);
		etPageId.setFocusableInTouchMode(true);

		String pageId = etPageId.getText().toString().trim();
		// Keeps the same trimmed text in a static field, so it outlives this click.
		noEmpleado    = etPageId.getText().toString().trim();

		// The empty check has to come first, because TextUtils.isDigitsOnly returns true for an
		// empty string. For example, "  0123 " trims to "0123" and passes both checks, while "12a"
		// stops at the digits check.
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



	//**************Aqui comienza				metodos  de conexion ********************************************************************




	private void buscaUsuario(final String pid) {

		class UsuarioExiste extends AsyncTask<String,Void, String>
		{
			ProgressDialog loading;
			String pidUsDevice;
			Boolean enDisp;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is indeterminate and the user can cancel it; the lookup then still runs,
				// but onPostExecute drops its result.
				loading = ProgressDialog.show(mContext, "Buscando...", null, true, true);
			}

			@Override
			protected String doInBackground(String... params) {

				String id = params[0];
				Log.e("ID EX USUARIO:",id);

				// Both requests run one after the other on the worker thread, and only the first
				// one's answer reaches onPostExecute.
				String result =  existeUsuario(id);

				// Sends the static idDevice together with the looked-up id.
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

				// s is never null here, because existeUsuario starts from "" and only replaces it
				// with another string. For example, an answer of "no" skips the first two branches
				// and shows the not-found dialog.
				if (s.equals("ok")) {
					UIHelper.ToastMessage(mContext, R.string.nss_existente);

					SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					// The id that was looked up is saved under three keys. commit() writes
					// synchronously, so the next activity can read them as soon as it starts.
					editor.putString("hIdUsuario", pid);
					editor.putString("idUsuarioIns",pid);
					editor.putString("usuarioMatriz", pid);
					editor.commit();


					Intent i = new Intent(mContext,EventosClientesListMatriz.class);
					startActivity(i);

				}
				else if (s.equals("") || s.equals("json_err")) {
					// "" means the reply had no readable existeUsuario field, and "json_err" means
					// no data came back; both are shown as a connection problem.
					HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "Algo esta mal.\n\n1. Favor de revisar conexión.");
				}
				else {
					HerramientasActivity.showSimpleDialog(mContext, "Alerta.",
							"No existe ese No. de empleado revisar los siguiente:" +
									"\n\n1. Revisar que este bien escrito el No. Empleado. " +
									"\n2. Favor de cargar empleado en sistema.");
				}
			}
		}
		UsuarioExiste ui = new UsuarioExiste();
		// A new task is built on each click because an AsyncTask instance can be executed only
		// once.
		ui.execute(pid);
	}



	//Existe usuario
	public static String existeUsuario(String id)
	{
		// Blocks on the network on the caller's thread, which is why it is called from
		// doInBackground.
		String existeUss = "";

		Log.e("id ex_usuario",id);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id",id));

		//------------------------------------------------------------------------
		Log.e("URL de Conexion:",URL_EX_USUARIO);
		// getserverdata hands back either an array or null; a null result and an empty array both
		// end in "json_err".
		JSONArray jdata=post.getserverdata(nameValuePairs, URL_EX_USUARIO);

		//------------------------------------------------------------------------
		if(jdata!=null && jdata.length() > 0){
			try {
				// Only the first object is read. A missing key throws JSONException, which is
				// caught here, so the method returns "".
				existeUss = jdata.getJSONObject(0).getString("existeUsuario");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("Existe Usuario",existeUss);
		}
		else{
			Log.e("JSON  ","ERROR");
			existeUss = "json_err";
		}
		return existeUss;
	}

//Aqui traigo el pidDevice
	public static String pidDevice(String id, String idDevice){
		// Follows the same request-and-parse steps as existeUsuario, adds idDevice as a second
		// parameter and reads the "pidDevice" field.
		String pidDevice="";

		Log.e("id ex_usuario",id);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id",id));
//idDevice
		nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
		//------------------------------------------------------------------------
		Log.e("URL de Conexion:",URL_PID_DEVICE);
		JSONArray jdata=post.getserverdata(nameValuePairs, URL_PID_DEVICE);

		//------------------------------------------------------------------------
		if(jdata!=null && jdata.length() > 0){
			try {
				// As with existeUsuario, a missing field leaves "" and no usable data gives
				// "json_err".
				pidDevice = jdata.getJSONObject(0).getString("pidDevice");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("PID DEVICE",pidDevice);
		}
		else{
			Log.e("JSON  ","ERROR");
			pidDevice = "json_err";
		}
		return pidDevice;

	}






	///Aqui acaban              Se son todos los metodos de conexion ****************************************



}
