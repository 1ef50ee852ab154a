/*
 * Shows the fingerprint images registered for the user id passed in the intent, and loads that
 * user's fingerprint template from the server into the fingerprint module. On creation it gets the
 * module instance and starts the GetURLs then GetImages chain, which lists the image URLs; tapping
 * an entry opens it in full. The save button runs AcqTask, which gets the user name and a hex
 * template from the server, writes the template into buffer B1, stores it at the page id, can read
 * back the sensor image, and saves a matching row in the local fingerprint table. The static
 * server helpers all use the one static Httppostaux created in onCreate, so they need an instance
 * to have been created first. The upload path sends a Base64 JPEG, records attendance or exit on
 * an "ok" reply, and otherwise deletes the stored fingerprint and counts the failed attempt.
 */
package com.miveria.planner1Lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.dao.FingerprintSDDao;
import com.miveria.planner1Lite.library.Httppostaux;
import com.miveria.planner1Lite.utils.StringUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.deviceapi.Fingerprint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own list click listener, so a tap on an image entry goes to onItemClick with
 * that row's position.
 */
public class ImageSingleView extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The server URLs are copied once when the class is initialised, so a later change to the
     * EntradaVE fields is not seen by these copies.
     */
    public static final String UPLOAD_URL = EntradaVE.UPLOAD_URL;
    private static final String TAG = "ImageSingleView";
    /**
     * Used as the form field name for the Base64 JPEG built in uploadImage.
     */
    public static final String UPLOAD_KEY = "image"; //Clave de la Imagen, debe de ser Image
    static String GET_SINGLE_IMAGE_URL = EntradaVE.GET_SINGLE_IMAGE_URL;
    /**
     * Intent extra key that carries the tapped list position to ViewImagenCompleta.
     */
    public static final String BITMAP_ID = "BITMAP_ID";
    /**
     * Static, so the count of rejected uploads outlives any single instance. An "ok" reply sets it
     * back to 0, and so does reaching 5.
     */
    public static Integer contadorHuella = 0;

    static String URL_connect = EntradaVE.nombreConnect;
    static String URL_ASISTENCIA = EntradaVE.insertConnect;
    static String URL_SALIDA = EntradaVE.salidaConnect;
    static String URL_HEXSTR = EntradaVE.URL_HEXSTR;

    Button btnReg;
    /**
     * Every static server helper uses this one object. It stays null until onCreate has run past
     * the module check.
     */
    static Httppostaux post;
    /**
     * Assigned only when GetURLs gets a non-null body; GetImages reads it afterwards.
     */
    public GetSingleImage getSingleImage;

    /**
     * init looks these views up again with findViewById on each onStart, and getImages does the
     * same for lvData.
     */
    @ViewInject(R.id.lvData)
    ListView lvData;
    @ViewInject(R.id.etName)
    EditText etName;

    @ViewInject(R.id.etPageId)
    EditText etPageId;
    @ViewInject(R.id.tvModelNum)
    TextView tvModelNum;
    @ViewInject(R.id.tvLocalNum)
    TextView tvLocalNum;
    @ViewInject(R.id.cbShowImg)
    CheckBox cbShowImg;
    @ViewInject(R.id.btnSave)
    Button btnSave;
    @ViewInject(R.id.ivFinger)
    ImageView ivFinger;

    private FingerActivitySupervisor mContext;
    public Fingerprint mFingerprint;
    private com.miveria.planner1Lite.dao.FingerprintSDDao dao;

    //Objeto para almacenar la lista enlazada a la BD
    private List<com.miveria.planner1Lite.bean.Fingerprint> fList = new ArrayList<com.miveria.planner1Lite.bean.Fingerprint>();
    private ListView listView;
    private final String PATH;

    public ImageSingleView() {
        PATH = "/data/data/com.miveria.demoLite/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list_view);


        // If the module cannot be obtained, the message is shown and onCreate returns early. The
        // back button, post and the image fetch are then never set up, and mFingerprint stays
        // null, which onPause checks for.
        try {
            mFingerprint = Fingerprint.getInstance();
        } catch (Exception ex) {
            Toast.makeText(ImageSingleView.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        btnReg = (Button) findViewById(R.id.btnRegistrarse);


        // Must exist before getURLs and before any AcqTask, because getNombreBD and getHexStr post
        // through it.
        post = new Httppostaux();
        //Regresa btn
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strIdEntrar = getIntent().getStringExtra("id"); //Id de usuario, el cual se les regresa en la BD
                // parseInt throws NumberFormatException if the id extra is missing or not numeric,
                // and that happens before the navigation below.
                int idEntrar = Integer.parseInt(strIdEntrar);
                Intent intent = new Intent(ImageSingleView.this, MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
                // this one included, are finished and MainActivity is brought to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        // Starts the network fetch whose success leads into getImages.
        getURLs();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so the views, the dao and the save listener are rebuilt and the
        // page id field is refilled from the intent each time the activity comes back.
        init();

    }

    private void init() {
        etName = (EditText) findViewById(R.id.etName);
        etPageId = (EditText) findViewById(R.id.etPageId);
        cbShowImg = (CheckBox) findViewById(R.id.cbShowImg);
        btnSave = (Button) findViewById(R.id.btnSave); //Acqhire;
        ivFinger = (ImageView) findViewById(R.id.ivFinger);

        dao = new com.miveria.planner1Lite.dao.FingerprintSDDao(this);

        // The page id defaults to the same user id the image list was fetched for.
        etPageId.setText(getIntent().getStringExtra("id"));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "btnSave_onClick()");

                String pageId = etPageId.getText().toString().trim();
                // The checks run in order: empty, then non-digit, then range. For example "12"
                // passes, "-3" fails the digit check because '-' is not a digit, and "1001" fails
                // the range check.
                if (TextUtils.isEmpty(pageId)) {
                    UIHelper.ToastMessage(ImageSingleView.this, R.string.fingerprint_msg_page_id_not_null);
                    return;
                }

                if (!TextUtils.isDigitsOnly(pageId)) {
                    UIHelper.ToastMessage(ImageSingleView.this, R.string.fingerprint_msg_page_id_need_digits);
                    return;
                }
                // A digit-only string longer than the int range, such as eleven nines, makes
                // parseInt throw here instead of reaching the range check.
                int iPageId = Integer.parseInt(pageId);
                if (iPageId < 0 || iPageId > 1000) {
                    UIHelper.ToastMessage(ImageSingleView.this, R.string.fingerprint_msj_id_0_a_1000);
                    return;
                }

                // doInBackground reads pid and isShowImg from the fields set by the constructor,
                // not from the execute arguments.
                new AcqTask(iPageId, cbShowImg.isChecked()).execute(iPageId, cbShowImg.isChecked() ? 1 : 0);
            }
        });
    }

    /**
     * Runs the module work off the UI thread. The result is null on failure, "img-fail" when the
     * template was stored but no image could be read, "img-ok" when the image was saved, and "ok"
     * when no image was asked for.
     */
    class AcqTask extends AsyncTask<Integer, Integer, String> {
        ProgressDialog mypDialog;

        int pid;
        boolean isShowImg;
        /**
         * data and uname are set in doInBackground and read in onPostExecute; AsyncTask makes
         * background writes visible to the UI-thread callback.
         */
        String data;
        String uname;

        public AcqTask(int pageId, boolean isShowImg) {
            this.pid = pageId;
            this.isShowImg = isShowImg; //Si se muestra la imagen en la aplicacion
        }

        /*Hacer cosas de trabajo de gran volumen*/
        @Override
        protected String doInBackground(Integer... params) {

            // Becomes true only if the module accepts the downloaded template into B1, and the
            // store step below depends on it.
            boolean exeSucc = false;

            //Cuando se ejecuta la captura de huella
            mFingerprint.init();

            // uname is "json_err" when the server returns no rows and "" when the reply has no
            // name key. Either value ends up in the local record.
            uname=getNombreBD(Integer.toString(pid));
            //Obtener nombre por ID de usuario en el servidor
            Log.e("Nombre Usuario", getNombreBD(Integer.toString(pid)) );

            // The reply is handed to downChar as it is, including the "json_err" fallback when the
            // server returns nothing.
            String hexstr = getHexStr(String.valueOf(pid));
            Log.e("Hex Str", hexstr);
            //Funcion para traer huella desde el servidor a memoria B1
            if (mFingerprint.downChar(Fingerprint.BufferEnum.B1, hexstr)) {
                Log.e("hex Str 1", hexstr);
                exeSucc = true;
            }

            Log.e("B1 after downchar", String.valueOf(Fingerprint.BufferEnum.values()));
            /*
             * UpImage 显示到指纹显示界面
             * UpChar 转发
             * 1. 将电脑上的保存的模板指纹发送到B1缓冲区域 downchar将上传来的模板指纹存到指定的页
             * */

           String res = null;
           //Coloque la huella que esta en memoria a checksensor
            if (exeSucc == true && mFingerprint.storChar(Fingerprint.BufferEnum.B1, pid)) {
                // success
                data = mFingerprint.upChar(Fingerprint.BufferEnum.B1);
                // The template read back from B1 after it was stored. It becomes the features
                // column of the local row.
                Log.e("Data upChar", data);
                if(isShowImg){
                    // A return of -1 from upImage means no image was written to finger.bmp in the
                    // app's files directory.
                    if(mFingerprint.upImage(1,getFilesDir()+"/finger.bmp") == -1){
                        res = "img-fail";
                    } else{
                        Log.e("upImage 1", String.valueOf(mFingerprint.upImage(1,getFilesDir()+"/finger.bmp")));
                        Log.e("GetFileDir", getFilesDir()+"/finger.bmp");
                        res = "img-ok";
                    }
                } else{
                    res = "ok";
                }
            }
            // res stays null whenever the download into B1 or the store at pid fails, and
            // onPostExecute reports that as an acquisition failure.
            return res;
        }

        /*Despues de hacer la tarea de gran volumen(doInBackground)*/
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is cancelled first so every outcome, including the failure branches,
            // closes it.
            mypDialog.cancel();
            // isEmpty covers both the null result and an empty string.
            if(TextUtils.isEmpty(s)){
                //período de adquisición fallida
                UIHelper.ToastMessage(ImageSingleView.this, R.string.fingerprint_msg_acq_fail);
            } else if(s.equals("img-fail")){ //Cuando no se pudo obtener la imagen
                //Adquirir imagen de huella emitida
                UIHelper.ToastMessage(ImageSingleView.this, R.string.fingerprint_title_get_img_fail);
            } else {
                    // After the optional preview, both "img-ok" and "ok" fall through to saving
                    // the local record.
                    if (s.equals("img-ok")) {
                        //decodificar y enviar a la imagen de vista previa
                        final Bitmap bMap = BitmapFactory.decodeFile(getFilesDir() + "/finger.bmp");
                        // The preview shows the sensor image, scaled to 200x220 without filtering.
                        ivFinger.setImageBitmap(Bitmap.createScaledBitmap(bMap, 200, 220, false));
                    }

                    //Afterword En otras palabras, cuando la adquisición fue exitosa y la imagen fue exitosa (o no se requirió que la imagen se mostrara)
                //Asignar valor por defecto a formulario
                    dao.startReadableDatabase(false);
                    // One row per page id. A missing row is inserted and its name is also put into
                    // etName; an existing row is overwritten and its create time refreshed, but
                    // etName is not filled.
                    com.miveria.planner1Lite.bean.Fingerprint f = dao.query(pid);
                    if (f == null) {
                        f = new com.miveria.planner1Lite.bean.Fingerprint();
                        f.setPageId(pid);
                        etName.setText(uname);
                        f.setName(uname);
                        f.setFeatures(data);
                        f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                        dao.insert(f);
                    } else {
                        f.setPageId(pid);
                        f.setName(uname);
                        f.setFeatures(data);
                        f.setCreateTime(StringUtils.getTimeFormat(System.currentTimeMillis()));
                        dao.update(f);
                    }
                dao.closeDatabase(false);
            mypDialog.cancel();

            }
        }

        /*Antes de doInBackground*/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be dismissed by touching outside it. The preview and name are
            // cleared so nothing from a previous acquisition stays on screen.
            mypDialog = new ProgressDialog(ImageSingleView.this);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage("Descargando huella en el modulo.");
            mypDialog.setCanceledOnTouchOutside(false);
            mypDialog.show();
            ivFinger.setImageBitmap(null);
            etName.setText(null);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // No progress is ever published, so this only calls through.
            super.onProgressUpdate(values);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releases the module whenever the activity leaves the foreground. Each AcqTask calls init
        // on it again before use.
        if(mFingerprint != null) {
            mFingerprint.free();
        }
    }

    //Funcion para obtener el nombre del usuario desde el servidor
    public static String getNombreBD(String id) {
        // Does blocking network I/O on the calling thread; here it is called from
        // AcqTask.doInBackground. It returns the first row's "nombreObtenido", "json_err" when
        // there are no rows, or "" when that key is missing.
        String nombre="";

        Log.e("id getNombre", id);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // id enviada a BD
        nameValuePairs.add(new BasicNameValuePair("id", id));
        Log.e("URL de Conexion:", URL_connect);
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_connect);
        if (jdata != null && jdata.length() > 0) {
            try {
                nombre = jdata.getJSONObject(0).getString("nombreObtenido");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("nombreObtenido", "nombreObtenido = " + nombre);
        } else {
            Log.e("JSON  ", "ERROR");
            nombre = "json_err";
        }
        return nombre;
    }



    /**
     * Compresses to JPEG at quality 100 and encodes it with Base64.DEFAULT, which wraps the output
     * with line breaks.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Same JPEG bytes as getStringImage, returned as uppercase hex, so the string is twice the
     * byte count.
     */
    public String getByteImage(Bitmap bmp) { //Pongo la imagen en bits
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = bytesToHex(imageBytes);
        return encodedImage;
    }

    //*******************************************************************
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two hex characters, high nibble first.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask stops sign extension. The byte -1 becomes 255, which gives "FF"; without
            // the mask, the shift would give a negative index. A byte of 10 gives "0A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    //********************************************************************
    public void borrarHuella(String pid){

        dao.startWritableDatabase(false);
        com.miveria.planner1Lite.bean.Fingerprint f = dao.query(Integer.parseInt(pid));

        dao.delete(" pageId=? ",new String[]{f.getPageId()+""});
        dao.closeDatabase(false);

        mFingerprint.deletChar(f.getPageId(), 1);

    }//Fin borrarHuella

    /**
     * Blocking POST of the id and location to the attendance URL; the reply is read but not
     * inspected. It is called from the upload task's background thread.
     */
    public static void insertar_asistencia(String id, String idUbicacion){
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // id enviada a BD
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_ASISTENCIA);
        Log.e("URL de Conexion:", URL_ASISTENCIA);
    }

    /**
     * Same as insertar_asistencia, but posts to the exit URL.
     */
    public static void insertar_salida(String id, String idUbicacion){
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // id enviada a BD
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("idUbicacion", idUbicacion));
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_SALIDA);
        Log.e("URL de Conexion:", URL_SALIDA);
    }

    /**
     * Downloads imageURL into DCIM/Infracciones/fileName on external storage. The directory is not
     * created here, so if it is missing the FileOutputStream throws an IOException, which is only
     * logged.
     */
    public void DownloadFromUrl(String imageURL, String fileName) {  //this is the downloader method
        try {
            File root = android.os.Environment.getExternalStorageDirectory();

            File dir = new File  (root.getAbsolutePath() + "/DCIM/Infracciones");

            URL url = new URL(imageURL);
            File file = new File(dir, fileName);

            long startTime = System.currentTimeMillis();
            Log.e("ImageManager", "dir:" + root.getAbsolutePath() );

            Log.e("ImageManager", "download begining");
            Log.e("ImageManager", "download url:" + url);

            Log.e("ImageManager", "downloaded file name:" + fileName);
            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            // The response is read one byte at a time through the buffered stream into a growable
            // buffer that starts at 50 bytes. The whole body is kept in memory before the file is
            // written.
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }


            /* Write the bytes read to the file. */
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();
            // Whole seconds by integer division, so 2500 ms logs as 2.
            Log.e("ImageManager", "download ready in "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

        } catch (IOException e) {
            Log.e("ImageManager", "Error: " + e);
        }

    }//fin DownloadFromUrl


    //**************************************************
    public String getHexStr(String id){
        JSONArray jdata;
        String cadena = "";
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        jdata = post.getserverdata(nameValuePairs, URL_HEXSTR);
        Log.e("URL de Conexion:", URL_HEXSTR);
        if (jdata != null && jdata.length() > 0) {
            try {
                cadena = jdata.getJSONObject(0).getString("cadenaObtenida");
                Log.e("cadenaObtenida", cadena);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("JSON  ", "ERROR");
            cadena = "json_err";
        }
        return cadena;
    }


    /**
     * Both pid and the bitmap are captured by the local task class, which sends the upload and
     * then acts on the server's reply.
     */
    private void uploadImage(final Bitmap bitmap, final String pid){
        class UploadImage extends AsyncTask<Bitmap,Void,String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();//Nueva instancia de la clase p/envio de peticion al serv
            String tipoRegistro;
            String idUbicacion;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //Obteniendo Id de Ubicacion
                SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                // Read on the UI thread before the background work; "0" is used when no location
                // has been saved.
                idUbicacion = settings.getString("idUbicacion", "0");

            }



            @Override
            protected void onPostExecute(String s) {
                Log.e("Log Comparacion s", s);
                Log.e("Log CompID", pid);
                Log.e("Log CompiDUbicacion", idUbicacion);
                String resultComapare = s.trim();

                //Controlando el Registro y su Denegacion
                if (resultComapare.compareTo("ok")== 0) {
                    Log.e("Log CompEntra if", resultComapare);

                    //Resteando Contador
                    contadorHuella = 0;


                    Toast.makeText(ImageSingleView.this, "Registro exitoso.", Toast.LENGTH_LONG).show();
                }else {
                    Log.e("Log CompEntra else", resultComapare);

                    //Borrando contenido de la Huella
                    contadorHuella++;
                    // Each rejection deletes the stored fingerprint for pid, locally and in the
                    // module, before the attempt number is shown.
                    borrarHuella(pid);

                    Log.e("Contador IS Huella", String.valueOf(contadorHuella));
                    Toast.makeText(ImageSingleView.this, resultComapare+" Intento: "+contadorHuella, Toast.LENGTH_LONG).show();  //Resultado seria respuesta del servidor

                    // On the fifth rejection in a row the supervisor message appears and the
                    // counter resets, so the next rejection is shown as attempt 1.
                    if(contadorHuella==5){
                        //Rsteando contador de pruebas
                        contadorHuella=0;
                        Toast.makeText(ImageSingleView.this, "HUELLA NO COINCIDE, LLAME AL SUPERVISOR. ", Toast.LENGTH_LONG).show();
                    }


                }
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                // The request carries three fields: the Base64 image under UPLOAD_KEY, the user id
                // and the server address.
                String uploadImage = getStringImage(bitmap);
                HashMap<String,String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);
                data.put("id", pid);
                data.put("servidor", EntradaVE.IP_Server);

                String result = rh.sendPostRequest(UPLOAD_URL,data);
                String resultComapare = result.trim();


                //Condicion para Insertar a Asistencia segun el tipo de registro, solo si el registro es valido
                tipoRegistro = getIntent().getStringExtra("tiporeg");
                Log.e("TipoRegistro", tipoRegistro );
                if(resultComapare.compareTo("ok")== 0) {
                    Log.e("Log CompEntra if", resultComapare);
                    if (tipoRegistro.equals("1")) {
                        insertar_asistencia(pid, idUbicacion); //Insercion en Asistencia
                    }
                    if (tipoRegistro.equals("2")) {
                        insertar_salida(pid, idUbicacion); //Inserccion en Salida
                    }
                }


                Log.e("Log Comparacion res", result);
                Log.e("UPLOAD IMAGE:", UPLOAD_URL);
                return result;
            }

        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    private void getImages() {
        class GetImages extends AsyncTask<Void, Void, Void> {

            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The last two arguments make the dialog determinate and not cancelable, so the
                // user waits until the list is ready.
                loading = ProgressDialog.show(ImageSingleView.this, "Cargando.", "Por favor espere...", false, false);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                loading.dismiss();
                // imageURLs is filled on GetSingleImage by getAllImages. When it is empty,
                // MainActivity is started and this activity is not finished.
                if (GetSingleImage.imageURLs.length == 0) {
                    Intent intent = new Intent(ImageSingleView.this, MainActivity.class);
                    startActivity(intent);
                    new CustomToast(ImageSingleView.this, Toast.LENGTH_LONG).show("Huella no registrada, llame al supervisor.");
                } else {
                    // Lista de imagenes: al tocar una se abre completa en ViewImagenCompleta
                    lvData = (ListView) findViewById(R.id.lvData);
                    // Rows show the URL strings, and the row position is what onItemClick passes
                    // on as BITMAP_ID.
                    lvData.setAdapter(new ArrayAdapter<String>(ImageSingleView.this, android.R.layout.simple_list_item_1, GetSingleImage.imageURLs));
                    lvData.setOnItemClickListener(ImageSingleView.this);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A JSONException is only printed, so onPostExecute still runs and reads
                    // whatever imageURLs holds.
                    getSingleImage.getAllImages();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               return null;
            }
        }

        GetImages getImages = new GetImages();
        getImages.execute();
    }



    /**
     * Fetches the JSON description of the images for the id in the intent. Any failure returns
     * null, which is reported as a connection error and loads no images.
     */
    private void getURLs() {
        class GetURLs extends AsyncTask<String, Void, String> {

            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable, unlike the dialog in getImages.
                loading = ProgressDialog.show(ImageSingleView.this, "Cargando...", "Porfavor Espere...", true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                if (s == null) {
                    UIHelper.ToastMessage(ImageSingleView.this, R.string.error_conexion);
                    return;
                }
                // getSingleImage must be built before getImages, whose background step calls
                // getAllImages on it.
                getSingleImage = new GetSingleImage(s);
                Log.e("GetSingleImage jSON", s);
                getImages();
            }

            @Override
            protected String doInBackground(String... strings) {
                BufferedReader bufferedReader = null;
                try {
                    URL url = new URL(strings[0]);
                    Log.e("URL doIn", strings[0]);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder sb = new StringBuilder();

                    // The body is read line by line and joined with "\n", and the trim removes the
                    // final newline.
                    bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String json;

                    while((json = bufferedReader.readLine())!= null){
                        sb.append(json + "\n");
                    }
                    return sb.toString().trim();

                }catch(Exception e){

                    return null;
                }
            }
        }

        GetURLs gu = new GetURLs();
        String id = getIntent().getStringExtra("id"); //Putteo id
        // The id is appended as is. An id of 42 gives "?id=42", and a missing extra gives
        // "?id=null".
        gu.execute(GET_SINGLE_IMAGE_URL + "?id=" + id);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ViewImagenCompleta.class);
        // The list position is the only thing passed; ViewImagenCompleta receives it under
        // BITMAP_ID.
        intent.putExtra(BITMAP_ID, position);
        startActivity(intent);
    }

}
