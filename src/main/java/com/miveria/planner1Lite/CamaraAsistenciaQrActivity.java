/*
 * Takes an attendance photo for the QR flow with a custom camera view, previews a reduced copy,
 * and on save uploads a resized, Base64-encoded JPEG with attendance fields read from shared
 * preferences. The capture callback keeps the file path in mFilePath and under
 * "rutaFotoAsistencia", then shows the preview and save views and registers the file with the
 * media scanner. Saving reads that path back, decodes and resizes the image, starts the upload in
 * the background and returns to QrActivity without waiting. The user id sent is the one stored
 * under "idUsuarioIns", and the server's reply picks the toast shown.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

public class CamaraAsistenciaQrActivity extends Activity {
    /****************************** VARIABLES *********************************/
    private CustomCameraView cameraView = null;
    private ImageButton btn = null;
    private ImageView imv_pic = null;
    private ImageView imv_save = null;
    /**
     * Preview bitmap of the latest capture; the previous one is recycled before it is replaced.
     */
    Bitmap bitmap = null;
    /**
     * Absolute path of the last successful capture; it stays null before the first one, so the
     * preview click does nothing until then.
     */
    String mFilePath = null;

    /**
     * Upload endpoint, taken from EntradaVE at class initialization.
     */
    static String UPLOAD_FOTO_ASISTENCIA = EntradaVE.UPLOAD_FOTO_ASISTENCIA;

    /****************************** ACTIVITY CREATE *********************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, since window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camara_asistencia);

        /************************ REFERENCIA DE VARIABLES *********************************/
        cameraView = (CustomCameraView) findViewById(R.id.cc_camera);
        imv_pic = (ImageView) findViewById(R.id.imv_pic);
        imv_save = (ImageView) findViewById(R.id.imv_save);
        btn = (ImageButton) findViewById(R.id.btn_showcamera);

        /************************ ON CLICK BOTON TOMAR FOTO *********************************/
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The picture result is delivered asynchronously to the OnTakePictureInfo
                    // callback below; an exception only leads to a stack trace and a short toast.
                    cameraView.takePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CamaraAsistenciaQrActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /************************ REVISAR SI GENERO LA FOTO *********************************/
        cameraView.setOnTakePictureInfo(new CustomCameraView.OnTakePictureInfo() {
            public void onTakePictureInofo(boolean _success, File _file) {
                // On failure nothing changes: previous preview, path and stored preference remain.
                if (_success) {
                    //liberar el bitmap anterior
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // Releases the old preview's pixels first; the isRecycled check keeps an
                        // already freed bitmap from being recycled again.
                        bitmap.recycle();
                        System.gc();
                    }

                    mFilePath = _file.getAbsolutePath();
                    // This reduced decode is only for display; saving decodes the file on disk a
                    // second time.
                    bitmap = getLoacalBitmap(mFilePath);
                    String FilePath = _file.getPath();
                    Log.e("AbosPathCam", FilePath);

                    // The path is persisted so the save handler can read it. commit writes
                    // synchronously, before the save button becomes visible.
                    SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("rutaFotoAsistencia", FilePath);
                    editor.commit();

                    Log.i("CamaraActivity", "AbsolutePath=" + _file.getAbsolutePath());
                    imv_pic.setImageBitmap(bitmap);
                    imv_pic.setVisibility(View.VISIBLE);
                    imv_save.setVisibility(View.VISIBLE);

                    //registrar la foto en la galeria
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        private MediaScannerConnection msc = null;

                        {
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }

                        public void onMediaScannerConnected() {
                            msc.scanFile(mFilePath, null);
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            msc.disconnect();
                        }
                    };
                }
            }
        });

        /********************* DESPLEGAR FOTO GENERADA **********************************/
        imv_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a capture there is no path and no viewer is launched.
                if (mFilePath != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File file = new File(mFilePath);

                    Uri mUri = Uri.fromFile(file);

                    // Any activity that views images can take this file URI.
                    intent.setDataAndType(mUri, "image/*");

                    startActivity(intent);
                }
            }
        });

        /********************* GUARDAR FOTO **********************************/
        imv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                String rutaFoto1 = prefs.getString("rutaFotoAsistencia", "0");
                //Obtener foto
                Bitmap FotoE =  BitmapFactory.decodeFile(rutaFoto1);
                // A null decode, as with the "0" default for a missing path, leaves the screen as
                // it is without uploading.
                if (FotoE != null) {
                    Log.e("Bitmap FotoE", String.valueOf(FotoE));
                    // Resized through HerramientasActivity.getResizedBitmap with 400; FotoE itself
                    // is not sent.
                    Bitmap reducBitmap1 = HerramientasActivity.getResizedBitmap(FotoE,400);
                    // The upload runs in the background; navigation to QrActivity follows at once,
                    // and the outcome toast uses the application context.
                    uploadPhoto(reducBitmap1);

                    Intent i = new Intent(getApplicationContext(), QrActivity.class);
                    // CLEAR_TOP finishes the activities stacked above an existing QrActivity, this
                    // one included, and brings that instance forward.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }

            }
        });
    }

    /********************************************  METODOS ***********************************************/

    /******************************** METODO PARA CARGAR IMAGEN ***********************************/
    public Bitmap getLoacalBitmap(String url) {
        // Bounds are read first without allocating pixels, then the file is decoded again with a
        // sample size taken from the height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //solo lee las dimensiones de la imagen
        BitmapFactory.decodeFile(url, options);
        options.inJustDecodeBounds = false;
        //factor de reduccion segun la altura de la imagen
        int be = (int) (options.outHeight / (float) 100);
        if (be <= 0) be = 1;
        options.inSampleSize = be;
        return BitmapFactory.decodeFile(url, options);

    }

    /*********************** CONVERTIR BITMAP -> STRING *********************************/
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100, then Base64 with DEFAULT flags, which breaks the text into lines;
        // the full string is kept in memory and logged.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] imageBytes = baos.toByteArray();

        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        return encodedImage;
    }

    /********************************* METODO PARA ENVIAR FOTO **************************************/
    public void uploadPhoto(Bitmap bitmap) {
        // Each call builds a fresh AsyncTask, since one can execute only once. Encoding,
        // preference reads and the POST run on a worker thread, while the reply handling in
        // onPostExecute runs on the UI thread.
        class UploadImage extends AsyncTask<Bitmap, Void, String> {

            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);
                Log.e("Log imagen", uploadImage);
                Log.e("Log", "Entra a uploadPhoto");


                // Preferences are read at upload time, and any missing key is sent as "0". The
                // user id is the one the QR result screen saved under "idUsuarioIns".
                SharedPreferences prefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                String idUsuario = prefs.getString("idUsuarioIns", "0");//id usuario de donde se tomo la foto
                String idCliente = prefs.getString("idCliente", "0");//id cliente de donde se tomo la foto
                String idUbicacion = prefs.getString("idUbicacion", "0");//id ubicacion de donde se tomo la foto
                String horaHuella = prefs.getString("horaHuella", "0");//hora huella
                String fechaHuella = prefs.getString("fechaHuella", "0");//fecha huella
                String statusAsistencia = prefs.getString("statusAsistencia", "0");//status asistencia
                String idLatitud = prefs.getString("idLatitud", "0");//id latitud
                String idLongitud = prefs.getString("idLongitud", "0");//id longitud


                // Fields posted: the Base64 image, EntradaVE.IP_Server as "servidor", and the
                // eight preference values.
                HashMap<String, String> data = new HashMap<>();
                data.put("image", uploadImage);
                data.put("servidor", EntradaVE.IP_Server);  //nombre servidor
                data.put("idUsuario", idUsuario); //id usuario de donde se tomo la foto
                data.put("idCliente", idCliente); //id cliente de donde se tomo la foto
                data.put("idUbicacion", idUbicacion);//id ubicacion de donde se tomo la foto
                data.put("horaHuella", horaHuella);//hora huella
                data.put("fechaHuella", fechaHuella); //fecha huella
                data.put("statusAsistencia", statusAsistencia);//status asistencia
                data.put("idLatitud", idLatitud);//id latitud
                data.put("idLongitud", idLongitud);//id longitud

                /****************** SE ENVIAN LOS DATOS AL SERVIDOR ********************************/
                String result = rh.sendPostRequest(UPLOAD_FOTO_ASISTENCIA, data);
                Log.e("URL FOTO ASISTENCIA:", UPLOAD_FOTO_ASISTENCIA);
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Whitespace is trimmed before exact, case-sensitive matching against "ok",
                // "error" and "errorFoto"; any other reply shows nothing.
                String resultComapare=s.trim();

                if(resultComapare.compareTo("ok") == 0){
                    Toast.makeText(getApplicationContext(),"Registro de asistencia con foto exitoso", Toast.LENGTH_LONG).show();
                }

                if(resultComapare.compareTo("error") == 0) {
                    Log.e("Inserta foto invalido",resultComapare);
                    Toast.makeText(getApplicationContext(),"Registro de asistencia con foto fallido", Toast.LENGTH_LONG).show();
                }

                if(resultComapare.compareTo("errorFoto") == 0) {
                    Log.e("No puede guardar foto",resultComapare);
                    Toast.makeText(getApplicationContext(),"Foto en servidor invalido", Toast.LENGTH_LONG).show();
                }
            }
        }

        UploadImage ui = new UploadImage();
        // The bitmap becomes params[0] in doInBackground.
        ui.execute(bitmap);

    }
}
