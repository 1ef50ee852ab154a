/*
 * Looks up an employee typed on screen, finds the fingerprint-module slot that a server assigns to
 * that employee on this device, and writes the employee's template into that slot when the module
 * has none there. Control flows from onActivityCreated to init, which wires the button and saves
 * the chip serial. The button goes to btnIdent_onClick for validation, then buscaUsuario runs two
 * server lookups in the background, viewImage tries the slot on the UI thread, and descargaHuella
 * downloads, stores and records the template. The static fields mContext, post, dao, idDevice and
 * noEmpleado are shared state that must be set before the static methods use them. Each lookup
 * returns the first reply row's value, "" when that key is absent, or "json_err" when there are no
 * rows.
 */
package com.miveria.planner1Lite.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.miveria.planner1Lite.DescargaHuellaActivity;
import com.miveria.planner1Lite.EntradaVE;
import com.miveria.planner1Lite.GetSingleImage;
import com.miveria.planner1Lite.HerramientasActivity;
import com.miveria.planner1Lite.R;
import com.miveria.planner1Lite.UIHelper;
import com.miveria.planner1Lite.dao.FingerprintSDDao;
import com.miveria.planner1Lite.library.Httppostaux;
import com.miveria.planner1Lite.utils.StringUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.deviceapi.Fingerprint;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DescargaHuellaFragment extends Fragment {
    /**
     * Reset to 0 in viewImage before a download and otherwise only logged there.
     */
    public static Integer contadorHuella = 0;
    public static Integer contador1 = 0;
    public static final String BITMAP_ID = "BITMAP_ID";
    private static final String TAG = "IdentificationFragment";
    /**
     * Set in onActivityCreated; every static method and task below reaches the module, dialogs and
     * files through it, so they need that call to have run.
     */
    private static DescargaHuellaActivity mContext;
    private static FingerprintSDDao dao;
    /**
     * Serial read from the module chip, overwritten only when readChipSN returns non-null; it is
     * sent with every slot lookup, so it stays null there if no read ever succeeded.
     */
    public static String idDevice;
    private ImageView imageView;
    private ListView listView;
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Created in onCreateView; the static lookup methods dereference it, so they need a view to
     * have been created first.
     */
    static Httppostaux post;
    /**
     * These values are copied from EntradaVE once, when this class is initialised; later
     * changes to those fields are not seen here.
     */
    static String URL_connect = EntradaVE.insertConnect;
    static String URL_EX_USUARIO = EntradaVE.URL_EX_USUARIO;
    static String URL_HEXSTR = EntradaVE.URL_HEXSTR;
    static String URL_NOMBRE = EntradaVE.nombreConnect;
    static String URL_PID_DEVICE = EntradaVE.URL_PID_DEVICE;
    static String URL_NO_EMPLEADO = EntradaVE.URL_NO_EMPLEADO;
    static String URL_INSERTA_ASISTENCIA = EntradaVE.URL_INSERTA_ASISTENCIA;
    /**
     * Trimmed text of etPageId at the last click; viewImage parses it as a long to pick whose
     * template to download.
     */
    static String noEmpleado;
    static String horaPico="";
    static String id;
    @ViewInject(R.id.etPageId)
    static EditText etPageId;
    @ViewInject(R.id.btnIdent)
    Button btnIdent;
    /**
     * The HTTP helper is created here, before any lookup can run, because the button only exists
     * once this view is inflated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        post = new Httppostaux();
        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fingerprint_descargahuella_fragment, container, false);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails with ClassCastException if the hosting activity is any other class, since
        // mFingerprint is reached through it.
        mContext = (DescargaHuellaActivity) getActivity();
        init();
    }




    /**
     * Views are found through the activity, which works because onActivityCreated runs after this
     * fragment's view is attached; the chip serial is saved under "idDevice" in the "PREFERENCES"
     * file.
     */
    private void init() {
        etPageId = ((EditText) mContext.findViewById(R.id.etPageId)); //Número de empleado
        btnIdent = ((Button) mContext.findViewById(R.id.btnIdent)); //Botón para Leer Huella
        dao = new FingerprintSDDao(mContext);
        btnIdent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnIdent_onClick(v);
            }
        });
        // A null serial leaves idDevice and the saved preference unchanged.
        String id_device = mContext.mFingerprint.readChipSN();
        if (id_device != null) {
            idDevice = id_device;
            Log.e("ID DEVICE", idDevice);
            SharedPreferences settings = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("idDevice", idDevice);
            // commit writes synchronously, so the value is on disk before init returns.
            editor.commit();
        }

    }

    public void btnIdent_onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager)
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view a null token is passed, so the keyboard is hidden only when
        // something holds focus.
        inputManager.hideSoftInputFromWindow(
                (null == mContext.getCurrentFocus()) ? null : mContext.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
        );
        etPageId.setEnabled(true);
        etPageId.setFocusable(true);
        etPageId.setFocusableInTouchMode(true);
        // Both values come from the same trimmed text, so pageId_str and noEmpleado always match
        // for this click.
        String pageId_str = etPageId.getText().toString().trim();
        noEmpleado  = etPageId.getText().toString().trim();
        // The empty check must come first because TextUtils.isDigitsOnly returns true for "". For
        // example, "12a" gets the digits toast, while "0042" passes and is sent as "0042", leading
        // zeros included.
        if (TextUtils.isEmpty(pageId_str)) {
            UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_not_null);
            etPageId.setFocusable(true);
            etPageId.setEnabled(true);
        } else if (!TextUtils.isDigitsOnly(pageId_str)) {
            UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_page_id_need_digits);
        } else {
            buscaUsuario(pageId_str);
        }
    }

    /**
     * Both lookups are blocking network calls, so they run in doInBackground; the slot is kept in
     * pidUsDevice for onPostExecute, which runs on the UI thread.
     */
    private void buscaUsuario(final String pid) {
        class UsuarioExiste extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            String pidUsDevice;
            Boolean enDisp;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The last two arguments make the dialog indeterminate and cancellable by the
                // user.
                loading = ProgressDialog.show(mContext, "Buscando...", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.cancel();
                Log.e("RESULT EX USUARIO:", s);
                // "ok" means the employee exists; "" (the reply row lacks the key) and "json_err"
                // (no reply rows) end silently, and any other value is shown as an unknown
                // employee. A slot reply that is no number cannot be loaded or downloaded.
                if (s.equals("ok") && !pidUsDevice.matches("-?\\d{1,9}")){
                    UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_acq_fail);
                }
                else if (s.equals("ok")){
                    // viewImage talks to the module synchronously here on the UI thread, and for
                    // an empty slot it starts the download task.
                    enDisp = viewImage(pidUsDevice);
                    Log.e("EN DISP", String.valueOf(enDisp));
                }
                else if (!s.equals("") && !s.equals("json_err")) {
                    HerramientasActivity.showSimpleDialog(mContext, "Alerta.", "No existe ese No. de Empleado.\n\n1. Escriba # de empleado existente.\n2. Presione 'Leer Huella'.");
                }

            }

            @Override
            protected String doInBackground(String... params) {
                // This local id shadows the static field id, which is left untouched.
                String id = params[0];
                Log.e("ID EX USUARIO:", id);
                String result = existeUsuario(id);
                pidUsDevice = pidDevice(id, idDevice); //Num Empleado y id Device
                Log.e("EXISTE USUARIO:", URL_EX_USUARIO);
                return result;
            }
        }
        UsuarioExiste ui = new UsuarioExiste();
        ui.execute(pid);
    }

    /**
     * Blocks on the network, so callers run it off the main thread; the reply's "existeUsuario"
     * value is returned as is, and "ok" is the value buscaUsuario treats as found.
     */
    public static String existeUsuario(String id) {
        String existeUss = "";
        Log.e("id ex_usuario", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_EX_USUARIO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_EX_USUARIO);
        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = jdata.getJSONObject(0); //row 0
                existeUss = json_data.getString("existeUsuario");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            Log.e("Existe Usuario", existeUss);

        } else {
            Log.e("JSON  ", "ERROR");
            existeUss = "json_err";
        }
        return existeUss;
    }

    /**
     * Returns the module slot the server pairs with this employee and device serial, read from the
     * "pidDevice" key, as a string the callers must still check for digits.
     */
    public static String pidDevice(String id, String idDevice) {
        String pidDevice = "";
        Log.e("id ex_usuario", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
        Log.e("URL de Conexion:", URL_PID_DEVICE);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_PID_DEVICE);
        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = jdata.getJSONObject(0); //row 0
                pidDevice = json_data.getString("pidDevice");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            Log.e("PID DEVICE", pidDevice);
        }else {
            Log.e("JSON  ", "ERROR");
            pidDevice = "json_err";
        }
        return pidDevice;
    }

    /**
     * Sends the device serial and a slot number and returns the reply's "noEmpleado" value; the
     * local variable shadows the static noEmpleado, so that field is not changed.
     */
    public static String noEmpleado(String idDevice, String idUsDevice) {
        String noEmpleado = "";
        Log.e("id Device", idDevice);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idDevice", idDevice));
        nameValuePairs.add(new BasicNameValuePair("idUsDevice", idUsDevice));
        Log.e("URL de Conexion:", URL_NO_EMPLEADO);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_NO_EMPLEADO);
        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = jdata.getJSONObject(0); //row 0
                noEmpleado = json_data.getString("noEmpleado");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            Log.e("No Empleado json", noEmpleado);
        }else {
            Log.e("JSON  ", "ERROR");
            noEmpleado = "json_err";
        }
        return noEmpleado;
    }


    /**
     * The caller has already checked the slot with the digit pattern. loadChar into buffer B1
     * succeeds only when the module already holds a template at that slot, which shows a dialog;
     * otherwise the download starts. For example, slot "17" empty and typed "0042" leads to
     * descargaHuella(42, 0).
     */
    private static Boolean viewImage(String pageId) {
        int pID = Integer.valueOf(pageId);
        Boolean enDispositivo = mContext.mFingerprint.loadChar(Fingerprint.BufferEnum.B1,pID);
        Log.e("En device", String.valueOf(enDispositivo)+" -  pID - "+pageId);

        if (enDispositivo) {
            Log.e("Contador Huella", String.valueOf(contadorHuella));
            HerramientasActivity.showDialogDescarga(mContext, "Huella en Dispositivo","Huella se encuentra en el dispositivo.");
            enDispositivo = true;
        }

        else {
            contadorHuella=0;
            Log.e("No Empleado 1", noEmpleado);
            // Long.valueOf throws NumberFormatException for digit strings longer than a long can
            // hold; showImg 0 makes the task finish with "ok" instead of reading an image.
            descargaHuella(Long.valueOf(noEmpleado), 0);
            enDispositivo= false;
        }
        return enDispositivo;
    }

    /**
     * Returns the "nombreObtenido" value, which the download task stores as the record's name.
     */
    public static String getNombreBD(String id) {
        String nombre = "";
        Log.e("id getNombre", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_NOMBRE);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_NOMBRE);
        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = jdata.getJSONObject(0); //row 0
                nombre = json_data.getString("nombreObtenido");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            Log.e("nombreObtenido", "nombreObtenido = " + nombre);
        } else {
            Log.e("JSON  ", "ERROR");
            nombre = "json_err";
        }
        return nombre;
    }


    /**
     * Returns the template as the "cadenaObtenida" string that downChar takes, or "json_err" when
     * the reply has no rows.
     */
    public static String getHexStr(String id) {
        String cadena = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_HEXSTR);
        Log.e("URL de Conexion:", URL_HEXSTR);
        if (jdata != null && jdata.length() > 0) {
            try {
                JSONObject json_data = jdata.getJSONObject(0); //row 0
                cadena = json_data.getString("cadenaObtenida");
                Log.e("cadenaObtenida", cadena);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } else {
            Log.e("JSON  ", "ERROR");
            cadena = "json_err";
        }
        return cadena;
    }


    /**
     * Runs the whole download on a background thread and reports through onPostExecute, which
     * writes the local record.
     */
    private static void descargaHuella(Long pid, int showImg) {
        class AcqTask extends AsyncTask<Long, Integer, String> {
            ProgressDialog mypDialog;
            String data;
            String uname;
            Integer pidDevice;
            long pid;
            int isShowImg;
            /**
             * doInBackground reads these fields and ignores the values passed to execute.
             */
            public AcqTask(Long pageId, int showImg){
                this.pid = pageId;
                isShowImg = showImg;
            }

            @Override
            protected String doInBackground(Long... params) {
                String resultado = null;
                // The module is initialised first, on this background thread, before any read or
                // write to it.
                mContext.mFingerprint.init();
                uname = getNombreBD(Long.toString(this.pid));
                // The serial is read again so the slot lookup below uses this module's current
                // serial.
                String id_device = mContext.mFingerprint.readChipSN();
                if (id_device != null) {
                    idDevice = id_device;
                    Log.e("ID DEVICE", idDevice);
                }
                // The slot on the module comes from the server for this employee and device, so
                // storChar below writes to that slot and not to the employee number; the reply
                // must parse as an int, else nothing is downloaded and the failure is reported.
                String slot = DescargaHuellaFragment.pidDevice(String.valueOf(this.pid), idDevice); //Num Empleado y id Device
                if (!slot.matches("-?\\d{1,9}")) {
                    return resultado;
                }
                pidDevice = Integer.valueOf(slot);
                boolean exeSucc = false;
                // Makes a second name request only for the log line; uname already holds the name.
                Log.e("Nombre Usuario", getNombreBD(Long.toString(this.pid)));
                String hexstr = getHexStr(String.valueOf(this.pid));
                Log.e("Hex Str", hexstr);
                // Only the literal "error" is screened here; any other reply, such as "" or
                // "json_err", goes to downChar, and its result decides whether anything is stored.
                if(!hexstr.equals("error")) {
                    // Loads the hex template into buffer B1; each later step runs only if the one
                    // before succeeded, else resultado stays null.
                    boolean downSucc = mContext.mFingerprint.downChar(Fingerprint.BufferEnum.B1, hexstr);
                    if (downSucc == true) {
                        Log.e("hex Str 1", hexstr);
                        exeSucc = true;
                    }

                    Log.e("B1 after downchar", String.valueOf(Fingerprint.BufferEnum.values()));
                    if (exeSucc) {
                        // Writes buffer B1 into the server-assigned slot, then upChar reads the
                        // buffer back as the feature string kept in the local record.
                        boolean exitoStorChar = mContext.mFingerprint.storChar(Fingerprint.BufferEnum.B1, pidDevice);
                        if (exitoStorChar) {
                            data = mContext.mFingerprint.upChar(Fingerprint.BufferEnum.B1);
                            Log.e("Data upChar", data);
                            if (isShowImg == 1) {
                                // upImage returns -1 on failure; otherwise the image is written to
                                // finger.bmp in the app files directory.
                                if(mContext.mFingerprint.upImage(1, mContext.getFilesDir()+"/finger.bmp") != -1) {
                                    Log.e("upImage 1", String.valueOf(mContext.mFingerprint.upImage(1, mContext.getFilesDir() + "/finger.bmp")));
                                    Log.e("GetFileDir", mContext.getFilesDir() + "/finger.bmp");
                                    resultado = "img-ok";
                                } else { //Si upImage==-1
                                    resultado="img-fail";
                                }
                            }
                            else {
                                resultado = "ok";
                            }
                        }
                    }

                }
                return resultado;
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mypDialog.cancel();
                // The result is null (a download or store failure), "img-fail", "img-ok" or "ok";
                // only the last two reach the database step.
                if (TextUtils.isEmpty(result)) {
                    UIHelper.ToastMessage(mContext, R.string.fingerprint_msg_acq_fail);
                } else if (result.equals("img-fail")) {
                    UIHelper.ToastMessage(mContext, R.string.fingerprint_title_get_img_fail);
                } else {
                    if (result.equals("img-ok")) {
                        Bitmap bitMap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/finger.bmp");
                        Bitmap bm = GetSingleImage.bitmaps[0];
                    }

                    // A non-null result means pidDevice was set, so the record is keyed by slot.
                    // An existing row for that slot is overwritten with this name, features and
                    // the current time, otherwise a new one is inserted.
                    dao.startReadableDatabase(false);
                    com.miveria.planner1Lite.bean.Fingerprint f = dao.query(pidDevice);
                    if (f == null) {
                        f = new com.miveria.planner1Lite.bean.Fingerprint();
                        f.setPageId(pidDevice);
                        f.setName(uname);
                        f.setFeatures(data);
                        f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                        dao.insert(f);
                    } else {
                        f.setPageId(pidDevice);
                        f.setName(uname);
                        f.setFeatures(data);
                        f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                        dao.update(f);
                    }
                    // Every database open here is matched by this close on the same path.
                    dao.closeDatabase(false);
                    HerramientasActivity.showSimpleDialog(mContext, "Huella en Dispositivo", "Gracias.");
                    mypDialog.cancel();
                }
            }


            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner cannot be dismissed by touching outside it, so it stays until
                // onPostExecute cancels it.
                mypDialog = new ProgressDialog(mContext);
                mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mypDialog.setMessage("Descargando huella en el modulo.");
                mypDialog.setCanceledOnTouchOutside(false);
                mypDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
        }
        // A new task is built for each call, since an AsyncTask instance can run only once.
        AcqTask ui = new AcqTask(pid, showImg);
        ui.execute(pid);
    }



}
