/*
 * Lets a visitor be photographed with a custom camera view, previews the shot and, on
 * confirmation, uploads it to a server before moving on to the visitor hours screen. A tap on the
 * camera button calls takePicture, and the view's callback decodes a small preview. That callback
 * also stores the file path in the "PREFERENCES" store under "rutaFotoAsistencia" and asks the
 * media scanner to index the file. The save icon appears only after a successful capture. It
 * rereads the stored path, resizes the image, starts an AsyncTask that posts it Base64-encoded
 * with the "clave" extra, and opens VisitantesRegistroHoras without waiting for the reply.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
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

public class CamaraVisitantesActivity extends Activity{
    /**
     * Upload endpoint, copied once from EntradaVE when this class is initialised.
     */
    static String UPLOAD_FOTO_VISITANTE = EntradaVE.UPLOAD_FOTO_VISITANTE;
    private CustomCameraView cameraView = null;
    private ImageButton btn = null;
    private ImageView imv_pic = null;

    private ImageView imv_save = null;
    /**
     * Preview bitmap of the latest capture; the old one is recycled before a new one is decoded,
     * so only one preview is held at a time.
     */
    Bitmap bitmap = null;

    /**
     * Absolute path of the latest capture; it stays null until a picture succeeds, so tapping the
     * preview does nothing before then.
     */
    String mFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camara_asistencia);
        cameraView = (CustomCameraView)findViewById(R.id.cc_camera);
        imv_pic = (ImageView)findViewById(R.id.imv_pic);
        imv_save = (ImageView)findViewById(R.id.imv_save);
        btn = (ImageButton)findViewById(R.id.btn_showcamera);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The outcome arrives later through the OnTakePictureInfo callback set below,
                    // not as a return value; an exception thrown here only produces a short toast.
                    cameraView.takePicture();

                } catch(Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(CamaraVisitantesActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cameraView.setOnTakePictureInfo(new CustomCameraView.OnTakePictureInfo() {

            @Override
            public void onTakePictureInofo(boolean success, File file) {
                // A failed capture changes nothing, so the previous preview and path stay in
                // place.
                if(success){
                    if(bitmap!=null && !bitmap.isRecycled()){
                        bitmap.recycle();
                        System.gc();
                    }
                    mFilePath = file.getAbsolutePath();
                    bitmap = getLoacalBitmap(mFilePath);
                    String FilePath = file.getPath();
                    Log.e("AbosPathCam", FilePath);

                    SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The save handler reads the path from this key, not from mFilePath; commit
                    // writes it synchronously, so the value is in place before the save icon
                    // becomes visible below.
                    editor.putString("rutaFotoAsistencia", FilePath);
                    editor.commit();

                    Log.i("CamaraActivity", "AbsolutePath=" + file.getAbsolutePath());
                    imv_pic.setImageBitmap(bitmap);
                    imv_pic.setVisibility(View.VISIBLE);
                    imv_save.setVisibility(View.VISIBLE);

                    // Registers the new photo with the media scanner
                    MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

                        private MediaScannerConnection msc = null;

                        {
                            // The instance initializer connects as soon as the client object is
                            // built, so creating it is enough to start the scan, and the
                            // connection is closed once the scan completes.
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }

                        @Override
                        public void onMediaScannerConnected() {
                            // Reads the field when the connection arrives, so it scans whichever
                            // path is the latest at that moment.
                            msc.scanFile(mFilePath, null);

                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            msc.disconnect();
                        }
                    };

                }

            }
        });


        imv_pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the full-size file in an external image viewer; before the first capture
                // the tap is ignored.
                if(mFilePath!=null){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(mFilePath);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }


            }
        });

        imv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
                // The default "0" names no image file, so decodeFile returns null and the tap does
                // nothing until some capture has stored a path.
                String rutaFotoAsistencia = settings.getString("rutaFotoAsistencia", "0");

                Bitmap bitmap = BitmapFactory.decodeFile(rutaFotoAsistencia);
                if (bitmap != null) {
                    Log.e("Bitmap FotoE", String.valueOf(bitmap));
                    bitmap = HerramientasActivity.getResizedBitmap(bitmap, 400);
                    uploadPhoto(bitmap);

                    // Navigation follows the upload start at once, and the upload outcome is
                    // reported later as a toast. CLEAR_TOP closes any activities above an existing
                    // VisitantesRegistroHoras, and the same "clave" extra is passed on.
                    Intent i = new Intent(getApplicationContext(), VisitantesRegistroHoras.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    String clave = getIntent().getStringExtra("clave");
                    i.putExtra("clave",clave);
                    startActivity(i);
                }
            }
        });

    }


    /**
     * Decodes a file at reduced size so the preview height lands near 100 pixels. The first pass
     * with inJustDecodeBounds only reads the dimensions, and the sample rate is the height divided
     * by 100, truncated. For a 2400-pixel-high photo that gives 24, which the decoder rounds down
     * to the power of two 16, producing a 150-pixel-high bitmap; heights under 100 give 0, which
     * is raised to 1 for a full-size decode.
     */
    public Bitmap getLoacalBitmap(String url)
    {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        options.inJustDecodeBounds = false;

        final float target = 100;
        int samplingRate = (int) (options.outHeight / target);

        if(samplingRate <= 0)
            samplingRate = 1;
        options.inSampleSize = samplingRate;
        return BitmapFactory.decodeFile(url, options);

    }

    //Get String Image for Upload Photo to Server
    public String getStringImage(Bitmap bmp) {
        // Encodes at JPEG quality 100, then to Base64 with DEFAULT flags, which splits the text
        // into lines; the whole image is held in memory both as bytes and as text.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Runs the upload on an AsyncTask so the network call stays off the main thread. The reply is
     * shown as a toast only when it is "ok", "error" or "errorFoto"; any other reply is ignored.
     */
    public void uploadPhoto(Bitmap bitmap) {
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
                // The key is read from the launching intent on the worker thread; it goes to the
                // server together with the server address from EntradaVE.
                String clave = getIntent().getStringExtra("clave");
                Log.e("Log imagen", uploadImage);
                Log.e("Log clave",clave);



                HashMap<String, String> data = new HashMap<>();
                data.put("image", uploadImage);
                data.put("servidor",EntradaVE.IP_Server);
                data.put("clave",clave);

                String result = rh.sendPostRequest(UPLOAD_FOTO_VISITANTE, data);
                Log.e("URL FOTO VISITANTE:",UPLOAD_FOTO_VISITANTE);


                return result;
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Trimming lets replies with surrounding whitespace or a trailing newline still
                // match the exact literals below.
                String resultComapare = s.trim();
                if(resultComapare.compareTo("ok") == 0){

                    Toast.makeText(getApplicationContext(), "Registro de foto exitoso", Toast.LENGTH_LONG).show();

                }
                if(resultComapare.compareTo("error") == 0){
                    Log.e("Inserta foto invalido", resultComapare);
                    Toast.makeText(getApplicationContext(), "Registro de foto fallido", Toast.LENGTH_LONG).show();

                }
                if(resultComapare.compareTo("errorFoto") == 0){
                    Log.e("No puede guardar foto", resultComapare);
                    Toast.makeText(getApplicationContext(), "Foto en servidor invalido", Toast.LENGTH_LONG).show();

                }
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }
}
