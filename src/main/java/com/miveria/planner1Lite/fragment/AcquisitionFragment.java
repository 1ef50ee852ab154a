/*
 * Drives fingerprint enrollment and test identification on a reader owned by the hosting
 * FingerActivitySupervisor, checking each step with a remote server. Save reads the employee
 * number, asks the server whether that employee exists and which reader page to use, then AcqTask
 * captures the finger twice, merges the templates, stores them at that page, mirrors the record in
 * the local FingerprintSDDao database and may upload the image. The test button runs IdentTask,
 * which searches the reader's pages and asks the server which employee owns the matched page. The
 * activity, several views, the DAO, the HTTP helper, the reader serial and the employee number
 * live in static fields so the static task and static server helpers can reach them.
 * onActivityCreated must run before any of them is used.
 */
package com.miveria.planner1Lite.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.FingerActivitySupervisor;
import com.miveria.planner1Lite.GetSingleImage;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.RequestHandler;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.adapter.FingerprintAdapter;
import com.miveria.planner1Lite.bean.Fingerprint;
import com.miveria.planner1Lite.dao.FingerprintSDDao;
import com.miveria.planner1Lite.library.Httppostaux;
import com.miveria.planner1Lite.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcquisitionFragment extends Fragment {
    private final static String TAG = "AcquisitionFragment";
    /**
     * Being static, this holds the activity last attached to any instance of this fragment; the
     * static helpers and IdentTask reach the reader through its mFingerprint field.
     */
    private static FingerActivitySupervisor mContext;
    /**
     * Created in init. Both tasks and borrarHuella open and close the database around their own
     * queries.
     */
    private static FingerprintSDDao dao;
    private FingerprintAdapter adapter;
    /**
     * Static so that the static IdentTask can show its captured image; ViewUtils fills it from the
     * view inflated in onCreateView.
     */
    @ViewInject(R.id.ivFinger)
    static ImageView ivFinger;
    @ViewInject(R.id.cbShowImg)
    static CheckBox cbShowImg;
    @ViewInject(R.id.btnSave)
    Button btnSave;
    @ViewInject(R.id.btnProbar)
    Button btnProbar;
    @ViewInject(R.id.etName)
    static EditText etName;
    @ViewInject(R.id.etPageId)
    static EditText etPageId;
    public GetSingleImage getSingleImage;
    public static Integer compare;
    public static final String UPLOAD_URL = EntradaVE.UPLOAD_URL;
    public static final String UPLOAD_KEY = "image";
    private List<Fingerprint> fList = new ArrayList<>();
    /**
     * Matched page id as text, written by IdentTask after a successful search.
     */
    static String id;
    /**
     * Set by btnSave_onClick from the page id field and overwritten by IdentTask with the server's
     * reply; AcqTask and the upload read it.
     */
    static String noEmpleado;
    @ViewInject(R.id.tvLocalNum)
    TextView tvLocalNum;
    /**
     * Reader serial from readChipSN in init. A null serial leaves the earlier value, null at
     * first, so server calls can send that.
     */
    static String idDevice;

    /**
     * Copied once from EntradaVE when this class is initialized, so later changes to those fields
     * are not seen here.
     */
    static String URL_connect = EntradaVE.nombreConnect;
    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
    static String URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE;
    static String URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO;

    /**
     * Recreated in each onCreateView; the four server helpers below use it from background
     * threads.
     */
    static Httppostaux post;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        post = new Httppostaux();
        View v = inflater.inflate(R.layout.fingerprint_acquisition_fragment, container, false);
        // Binds the @ViewInject fields, and the @OnClick handler for btnSave, to views inside v.
        ViewUtils.inject(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast ties this fragment to FingerActivitySupervisor; any other host activity throws
        // ClassCastException here.
        mContext = (FingerActivitySupervisor)getActivity();
        init();
    }

    /**
     * Hides the name field and the image checkbox, keeps the test button hidden until AcqTask
     * succeeds, wires that button and records the reader serial.
     */
    private void init() {
        // Looked up again through the activity, replacing the injected view; findViewById finds it
        // only while the fragment's view is in the activity's hierarchy.
        etName = (EditText)mContext.findViewById(R.id.etName);
        dao = new FingerprintSDDao(mContext);
        btnProbar = (Button) mContext.findViewById(R.id.btnProbar);

        etName.setVisibility(View.GONE);
        cbShowImg.setEnabled(false);
        cbShowImg.setVisibility(View.GONE);
        Log.e("View Gone", String.valueOf(View.GONE));
        btnProbar.setEnabled(false);
        btnProbar.setVisibility(View.INVISIBLE);

        // Set by hand because btnProbar has no @OnClick binding, unlike btnSave.
        btnProbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnIdent_onClick(v);
            }
        });

        // read the id of the fingerprint device
        String id_device = mContext.mFingerprint.readChipSN();
        if (id_device != null) {
            idDevice = id_device;
            Log.e("ID DEVICE", idDevice);
        }
    }

    // Obtiene el nombre del empleado de la BD
    public String getNombreBD (String id){
        // Blocking network call, made only from AcqTask.doInBackground. Returns the first object's
        // nombreObtenido, "json_err" when the reply is null or empty, and "" when that key or
        // first object cannot be read.
        String nombre = "";

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_connect);
        Log.e("URL de Conexion:", URL_connect);

        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = null;
                json_data = jdata.getJSONObject(0);
                nombre = json_data.getString("nombreObtenido");
                Log.e("nombreObtenido", "nombreObtenido = "+ nombre);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.e("JSON  ", "ERROR");
            nombre = "json_err";
        }
        return nombre;
    }

    /**
     * Asks the server whether the employee number exists. It gives "json_err" for a null or empty
     * reply and "" when existeUsuario cannot be read; buscaUsuario treats only the exact text "ok"
     * as yes.
     */
    public static String existeUsuario (String id){
        String existeUss = "";
        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_EX_USUARIO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);

        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = null;
                json_data = jdata.getJSONObject(0);
                existeUss = json_data.getString("existeUsuario");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);
        } else {
            Log.e("JSON  ", "ERROR");
            existeUss = "json_err";
        }
        return existeUss;

    }

    /**
     * Gets the reader page assigned to this employee on this reader. The reply is plain text,
     * "json_err" or "" on failure, and buscaUsuario validates it before use.
     */
    public static String pidDevice (String id, String idDevice){
        String pidDevice = "";
        Log.e("id ex_usuario", id);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
        Log.e("URL de Conexion:", URL_PID_DEVICE);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_PID_DEVICE);

        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = null;
                json_data = jdata.getJSONObject(0);
                pidDevice = json_data.getString("pidDevice");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.e("PID DEVICE", pidDevice);
        } else {
            Log.e("JSON  ", "ERROR");
            pidDevice = "json_err";
        }
        return pidDevice;

    }

    // Obtenemos el numero de Empleado
    public static String noEmpleado(String idDevice, String idUsDevice){
        // Reverse lookup used by IdentTask: maps the reader serial and matched page id to an
        // employee number, with the same failure values as the other helpers. This local hides the
        // static field of the same name; the caller stores the result.
        String noEmpleado = "";
        Log.e("id Device", idDevice);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
        nameValuePairs.add(new BasicNameValuePair("idUsDevice", idUsDevice));
        Log.e("URL de Conexion:", URL_NO_EMPLEADO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_NO_EMPLEADO);

        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = null;
                json_data = jdata.getJSONObject(0);
                noEmpleado = json_data.getString("noEmpleado");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.e("No Empleado", noEmpleado);
        } else {
            Log.e("JSON  ", "ERROR");
            noEmpleado = "json_err";
        }
        return noEmpleado;
    }

    /**
     * Parses the page id and loads the template stored at that page into buffer B1. The load
     * result is only logged and true is returned in every case; non-numeric text makes
     * Integer.valueOf throw.
     */
    private static boolean viewImage (String pageId){
        Integer pid = Integer.valueOf(pageId);

        Boolean enDispositivo = mContext.mFingerprint.loadChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1, pid);
        Log.e("En device", enDispositivo + " -  pID - " + pageId);

        return  true;
    }

    /**
     * Runs existeUsuario and, on "ok", pidDevice off the UI thread, then validates the page on the
     * UI thread and starts AcqTask. Example: page "37" enrolls at page 37; "1500" and "-5" pass
     * the pattern but fail the range check and show the range message.
     */
    private void buscaUsuario (final String pid){
        class UsuarioExiste extends AsyncTask<String, Void, String> {
            RequestHandler rh = new RequestHandler();
            /**
             * Written in doInBackground and read in onPostExecute, which AsyncTask orders; holds
             * "error" when the employee does not exist.
             */
            String getPidDevice = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String id = params[0];
                Log.e("ID EX USUARIO:", id);
                String result = existeUsuario(id);
                // Exact match only: a reply with surrounding whitespace counts as not found,
                // unlike the trimmed comparison in uploadImage.
                if (result.equals("ok")){
                    getPidDevice = pidDevice(id, idDevice);
                    Log.e("PID DEVICE BDO", getPidDevice);
                } else {
                    getPidDevice = "error";
                }
                Log.e("EXISTE USUARIO:", URL_EX_USUARIO);
                return result;
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("RESULT EX USUARIO:", s);
                if (s.equals("ok")){
                    Log.e("PID DEVICE BPOST", getPidDevice);
                    // Checked only after the server round trip, which has already been made with
                    // the empty id.
                    if (TextUtils.isEmpty(pid))
                        UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_not_null);
                    // "json_err" or "" from a failed page id request is no page: nothing is enrolled.
                    else if (!getPidDevice.matches("-?\\d{1,9}"))
                        UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_acq_fail);
                    else  {
                        // Cannot overflow: the pattern allows at most nine digits, and 999999999
                        // is below the int maximum.
                        Integer iPageId = Integer.parseInt(getPidDevice);

                        // Inclusive range, the same 0 to 1000 span that IdentTask searches.
                        if (iPageId >=0 && iPageId <= 1000)
                        {
                            if (viewImage(getPidDevice)){
                                // AcqTask works from its constructor arguments; the values passed
                                // to execute are not read by its doInBackground.
                                new AcqTask(iPageId, cbShowImg.isChecked()).execute(iPageId, cbShowImg.isChecked() ? 1: 0);
                            }
                        }
                        else
                        {
                            UIHelper.ToastMessage(mContext, R.string.fingerprint_msj_id_0_a_1000);
                        }
                    }
                } else {
                    // Any reply other than "ok", including "json_err" from a failed request, is
                    // reported as an unknown employee number.
                    HerramientasActivity.showSimpleDialog(mContext, "Alerta","No existe ese # de empleado.");
                    etName.setText("");
                    ivFinger.setImageBitmap(null);
                }
            }
        }

        UsuarioExiste ui = new UsuarioExiste();
        ui.execute(pid);
    }

	@OnClick(R.id.btnSave)
    public void btnSave_onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        // Passes a null token when nothing has focus, so no method is called on a null view.
        inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        Log.i(TAG, "btnSave_onClick()");

        String pageId = etPageId.getText().toString().trim();
        noEmpleado = etPageId.getText().toString().trim();
        buscaUsuario(pageId);
	}	
	
	/**
	 * The box is toggled here and toggled back in IdentTask.onPreExecute, so it ends unchanged,
	 * but the flag sent is the flipped state: an unchecked box asks for an image (1).
	 */
	@SuppressWarnings("deprecation")
	public void btnIdent_onClick(View v) {
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		cbShowImg.toggle();
        new IdentTask().execute(cbShowImg.isChecked() ? 1 : 0);
	}	

	/**
	 * Static, so it reaches the fragment only through static fields. Returns null on device
	 * failure or no match, else "ok", "img-ok" or "img-fail".
	 */
	public static class IdentTask extends AsyncTask<Integer, Integer, String> {
		
		/**
		 * Static, so the last match outlives each task; stays -1 until a search succeeds.
		 */
		public static int searchPageID = -1;
		public static Integer searchScore = -1;
        String searchName = "";
        ProgressDialog mypDialog;

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			if(mContext.mFingerprint.getImage()) {
				if (mContext.mFingerprint.genChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1)) {
					int[] result_s = null;
                    int  execount = 0;
					// retry the search up to three times
					do {
                        // Only the search is retried; image and template are captured once.
                        // execount ends at 1 when the first search matches and at 3 after three
                        // misses.
                        execount ++;
                        result_s = mContext.mFingerprint.search(com.rscja.deviceapi.Fingerprint.BufferEnum.B1,
                                0,
                                1000);
                    } while (result_s == null && execount < 3);

                    Log.i(TAG, "exeCount=" + execount);
					if (result_s != null) {
                        // The search reply holds the page id first and the match score second.
                        searchPageID = result_s[0];
                        searchScore = result_s[1];

                        id = Integer.toString(searchPageID);
                        // Blocking server call on the worker thread; its reply, possibly
                        // "json_err", replaces the static employee number shown in the success
                        // dialog.
                        noEmpleado = noEmpleado(idDevice,id);

                        Log.e("id - int a string", id.toString());
                        // idUbicacion is an instance field initialized at its declaration, so it
                        // is already "" here although it appears later in the source.
                        Log.e("id Ubicacion E", idUbicacion);

                        // Compares after unboxing the Integer; any value other than 1 skips the
                        // image.
                        if (params[0] == 1){

							// A second capture supplies the picture; if it fails the match is
							// reported as "img-fail", not as no match.
							if(mContext.mFingerprint.getImage()) {
								// The code treats -1 from upImage as failure; otherwise the bitmap
								// is read from finger.bmp in the app's files directory.
								if(mContext.mFingerprint.upImage(1, mContext.getFilesDir() + "/finger.bmp") != -1) {
                                    result = "img-ok";
                                }else {
                                    result = "img-fail";
                                }
							}else {
								result = "img-fail";
							}
						}else {
							result = "ok";
						}
					}else {
						Log.i(TAG, "search result Empty");
					}
				}
			}
			return result;
		}

        String idUbicacion = "";
        String idLatitud = "";
        String idLongitud = "";


        @Override
        protected void onPostExecute(String result) {

            // Preferences file named "PREFERENCES"; huellaEnDispositivo is only logged on failure
            // and reset to 0 on success.
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            super.onPostExecute(result);
            mypDialog.cancel();

            // Null covers no image, no template or no match after three searches; the page id
            // field is re-enabled for another try.
            if (TextUtils.isEmpty(result)) {

                Log.e("huellaEnDispositivo", String.valueOf(settings.getInt("huellaEnDispositivo", 0)));
                etPageId.setEnabled(true);
                etPageId.setFocusable(true);
                HerramientasActivity.showSimpleDialog(mContext, "Huella no coincide","Vuelva a intentarlo.\n\n" + "1. Presione 'Probar Huella'.");
            }
            else if (result.equals("img-fail")) {
                Toast.makeText(mContext, R.string.fingerprint_title_get_img_fail, Toast.LENGTH_SHORT).show();
            }else {

                if (result.equals("img-ok")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/finger.bmp");
                    ivFinger.setImageBitmap(bitmap);
                }
                // Shows the matched page and looks up its local record; the page and name set here
                // are cleared a few lines below.
                etPageId.setText(searchPageID + "");
                dao.startReadableDatabase(false);
                Fingerprint f = dao.query(searchPageID);
                dao.closeDatabase(false);
                if (f != null) {
                    etName.setText(f.getName());
                }

				// Saved with commit, which writes synchronously on the UI thread.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("huellaEnDispositivo", 0);

				//guardar cambios
				editor.commit();

                // noEmpleado holds the server reply from doInBackground; the name comes from the
                // local record, or is empty when none exists.
                HerramientasActivity.showSimpleDialog(mContext, "Prueba Exitosa.","Registro de huella satisfactorio.\n\n" + noEmpleado + ": " + (f != null ? f.getName() : ""));

                etPageId.setText("");
                etName.setText("");


                Log.e("id - postexecute", id);
            }


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.e("Values ProUpd", String.valueOf(values));
        }

        /**
         * Runs on the UI thread before doInBackground: shows a spinner that outside touches cannot
         * close and onPostExecute cancels, clears the name and image, and undoes the checkbox
         * toggle from btnIdent_onClick.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String msj = "Coloque su huella.";
            SpannableString ss2 =  new SpannableString(msj);
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0, ss2.length(), 0); // sets size
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0); // set color

            mypDialog = new ProgressDialog (mContext);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();

            etName.setText(null);
            ivFinger.setImageBitmap(null);
            cbShowImg.toggle();

            Log.e("Iden Lat", idLatitud);
            Log.e("Iden Long", idLongitud);
        }
	}

    /**
     * Inner class, so it calls the fragment's getNombreBD and uploadImage. Two captures become
     * templates in B1 and B2, regModel merges them and storChar saves the result at page pid.
     * Returns null on any failure, else "ok", "img-ok" or "img-fail".
     */
    class AcqTask extends AsyncTask<Integer, Integer, String> {

        int pid;
        boolean isShowImg;
        ProgressDialog mypDialog;
        /**
         * Template text read back from B1 after storing; saved in the local record and sent with
         * the upload.
         */
        String data;
        /**
         * Server name fetched first in doInBackground; can be "json_err" or "".
         */
        String uname;

        public AcqTask(int pageId, boolean showImg) {
            pid = pageId;
            isShowImg = showImg;
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = null;

            // Runs before any capture, so the lookup happens even if no finger is read.
            uname = getNombreBD(noEmpleado);
            boolean exeSucc = false;

            // This local hides the static idDevice and is only logged.
            String idDevice = mContext.mFingerprint.readChipSN();
            if (idDevice != null) {
                Log.e("ID DEVICE", idDevice);
            }

            // A failed first capture returns null at once; a failed first genChar only leaves
            // exeSucc false and the second capture still runs.
            if (mContext.mFingerprint.getImage()){
                if (mContext.mFingerprint.genChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1)){
                    Log.e("Valor B1", String.valueOf(com.rscja.deviceapi.Fingerprint.BufferEnum.values()));
                    exeSucc = true;
                }
                // Reads the finger again; if this capture fails, result stays null.
                if (mContext.mFingerprint.getImage()){
                    if (mContext.mFingerprint.genChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B2)){
                        Log.e("Valor B2", Integer.toString(com.rscja.deviceapi.Fingerprint.BufferEnum.B2.getValue()));
                    } else {
                        exeSucc = false;
                    }

                    // Called even after a genChar failure; exeSucc, already false, stays false.
                    if (!mContext.mFingerprint.regModel()){
                        exeSucc = false;
                    }
                    Log.e("Buffer  before storchar", String.valueOf(com.rscja.deviceapi.Fingerprint.BufferEnum.values()));

                    // exeSucc is true only if both genChar calls and regModel succeeded.
                    if (exeSucc && mContext.mFingerprint.storChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1, pid)){
                        // Reached only when storChar saved at pid; && skips storChar when exeSucc
                        // is false.
                        data = mContext.mFingerprint.upChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1);

                        Log.e("Data upChar", data);
                        // With images on, a third capture provides the picture; its failure gives
                        // "img-fail" although the template is already stored on the reader.
                        if (isShowImg){
                            if (mContext.mFingerprint.getImage()){
                                if (mContext.mFingerprint.upImage(1, mContext.getFilesDir() + "/finger.bmp") != -1) {
                                    Log.e("upImage", String.valueOf(mContext.mFingerprint.upImage(1, mContext.getFilesDir() + "/finger.bmp")));
                                    Log.e("getFile", mContext.getFilesDir() + "/finger.bmp");
                                    Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/finger.bmp");
                                    // Starts a separate upload with the employee number and
                                    // template; its outcome does not change this task's result.
                                    uploadImage(bitmap, noEmpleado, data);
                                    result = "img-ok";
                                }else{
                                    result = "img-fail";
                                }
                            }else{
                                result = "img-fail";
                            }
                        }else{
                            result = "ok";
                        }
                    }//if(mContext.mFingerprint.storChar(com.rscja.deviceapi.Fingerprint.BufferEnum.B1, pid))
                }
            }//if(mContext.mFingerprint.getImage())
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Null covers every failure up to storChar, including a failed second capture.
            if (TextUtils.isEmpty(result)){
                mypDialog.dismiss();
                UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_acq_fail);
            }else if(result.equals("img-fail")){
                UIHelper.ToastMessage(mContext, R.string.fingerprint_title_get_img_fail);
                mypDialog.dismiss();
            }else{
                if(result.equals("img-ok")){
                    Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/finger.bmp");
                    ivFinger.setImageBitmap(bitmap);
                }
                // Updates the row for the page if one exists, else inserts, so re-enrolling a page
                // replaces its name, template and time.
                dao.startReadableDatabase(false);
                Fingerprint f = dao.query(pid);
                Log.e("Nombre Usuario", etPageId.getText().toString());
                if(f==null){
                    f = new Fingerprint();
                    f.setPageId(pid);
                    // The name field is filled only when a new record is created.
                    etName.setText(uname);
                    f.setName(uname);
                    f.setFeatures(data);
                    f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                    dao.insert(f);
                }else{
                    f.setPageId(pid);
                    f.setName(uname);
                    f.setFeatures(data);
                    f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                    dao.update(f);
                }
                dao.closeDatabase(false);
                // Shows the page id field's text, which btnSave_onClick used as the employee
                // number.
                HerramientasActivity.showSimpleDialog(mContext, "Registro Empleado","Registro exitoso.\n\n" + etPageId.getText().toString() + ": " + uname);
                // init disables this button, so identification is offered only after an enrollment
                // succeeds here.
                btnProbar.setEnabled(true);
                btnProbar.setVisibility(View.VISIBLE);
                mypDialog.cancel();
            }

        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mypDialog = new ProgressDialog (mContext);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Ponga su huella en el lector\n\n20 segundos aproximadamente.");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();

            ivFinger.setImageBitmap(null);
            etName.setText(null);
        }
    }

    /**
     * Posts the image as Base64 JPEG with the employee number (pid), the template text and the
     * server address from EntradaVE. The reply is trimmed; only "ok" shows a toast, anything else
     * is just logged.
     */
    private void uploadImage(final Bitmap bitmap, final String pid, final String hexstr) {
        class UploadImage extends AsyncTask<Bitmap, Void, String> {
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("Log Comparacion s", s);
                Log.e("Log CompID", pid);

                String resultComapare = s.trim();
                if (resultComapare.compareTo("ok") == 0) {
                    Log.e("Log CompEntra if", resultComapare);
                    Toast.makeText(mContext, "Registro exitoso", Toast.LENGTH_LONG).show();


                } else {
                    Log.e("Log CompEntra else", resultComapare);

                }

            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);


                HashMap<String, String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);

                data.put("id", pid                        );
                data.put("data", hexstr);
                data.put("servidor", EntradaVE.IP_Server);

                String result = rh.sendPostRequest(UPLOAD_URL, data);
                Log.e("Log Comparacion res", result);

                Log.e("UPLOAD IMAGE:", UPLOAD_URL);
                return result;
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which wraps the output into
     * lines.
     */
    public String getStringImage(Bitmap bmp) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }//getStringImage

    /**
     * Expects id to be a numeric page id with a stored row: parseInt throws on other text, and the
     * found record supplies the page for both deletes.
     */
    public void borrarHuella(String id){

        dao.startWritableDatabase(false);
        Fingerprint f = dao.query(Integer.parseInt(id));
        dao.delete(" pageId=? ", new String[] { f.getPageId() + "" });
        dao.closeDatabase(false);

        // Runs after the local row is deleted and the database closed; the return value of
        // deletChar is not checked.
        mContext.mFingerprint.deletChar(f.getPageId(), 1);
    }
}
