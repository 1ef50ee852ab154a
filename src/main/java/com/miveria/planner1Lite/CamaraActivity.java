/*
 * Full-screen camera screen: a button asks CustomCameraView to take a picture, and the view's
 * callback reports success and the saved file. On success the previous bitmap is recycled and the
 * new file is decoded at reduced size into a preview. Its path is stored under "rutaEvento" in the
 * PREFERENCES file, and the media scanner is asked to index it. Tapping the preview opens the
 * saved file in an image viewer, and tapping the gallery icon starts an activity for any image
 * type. mFilePath and bitmap are the state shared between the callback and these click handlers.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class CamaraActivity extends Activity {
    private CustomCameraView cameraView = null;					// Vista de camara
    private ImageButton btn = null;								// Boton de captura de imagen
    private ImageView imv_pic = null;								// Muestra imagen capturada
    private ImageView imv_gallery = null;
    Bitmap bitmap = null;										// Imagen capturada
    String mFilePath = null;									// Ruta del archivo capturado

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes first;
        // requesting a feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);            // Deshabilitar la barra de titulo
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    // Ocultar la barra de estado
        setContentView(R.layout.activity_camara);

        cameraView = (CustomCameraView) findViewById(R.id.cc_camera);	// Camera View
        imv_pic = (ImageView) findViewById(R.id.imv_pic);				// Imagen capturada
        imv_gallery = (ImageView) findViewById(R.id.imv_gallery);

        btn = (ImageButton) findViewById(R.id.btn_showcamera);			// Boton de captura
        btn.setOnClickListener(new View.OnClickListener() {			// Establecer escucha de eventos
            @Override
            public void onClick(View v) {
                // Exceptions thrown by takePicture are caught here and shown only as a short
                // toast; a success is reported later, through the callback.
                try {
                    cameraView.takePicture();						//Llamada a la toma de imagen
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CamaraActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /*
         * Escucha de eventos de la clase CustomCameraView
         * Devuelve 2 parametros:
         * _success 	-> Flag de operacion exitosa
         * _file 		-> Nombre/Ruta de la imagen capturada
         */
        cameraView.setOnTakePictureInfo(new CustomCameraView.OnTakePictureInfo() {
            @Override
            public void onTakePictureInofo(boolean _success, File _file) {
                // A failed capture leaves the previous preview, the file path and the stored path
                // untouched.
                if (_success) {
                    //置空释放资源
                    if (bitmap != null && !bitmap.isRecycled()) {
                        //如果不释放的话，不断取新图片，会内存不够
                        bitmap.recycle();
                        System.gc();
                    }
                    mFilePath = _file.getAbsolutePath();			//Ruta absoluta
                    bitmap = getLoacalBitmap(mFilePath);			//Se carga el Bitmap desde la Ruta Absoluta
                    // getPath can be relative, unlike the absolute path kept in mFilePath; the
                    // stored preference uses this one.
                    String FilePath = _file.getPath();
                    Log.e("AbosPathCam",FilePath);
                    /*Guardar la ruta de la imagen*/
                    SharedPreferences settings = getSharedPreferences("PREFERENCES",MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("rutaEvento",FilePath);
                    editor.commit();
                    Log.i("CamaraActivity", "AbsolutePath=" + _file.getAbsolutePath());
                    imv_pic.setImageBitmap(bitmap);				//Se coloca(muestra) la imagen dentro del ImageView
                    imv_pic.setVisibility(View.VISIBLE);
                    //更新相册
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        private MediaScannerConnection msc = null;
                        {
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }

                        @Override
                        public void onMediaScannerConnected() {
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
            public void onClick(View arg0) {
                // mFilePath stays null until the first successful capture, so taps before then do
                // nothing.
                if (mFilePath != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(mFilePath);
                    Uri mUri = Uri.fromFile(file);
                    intent.setDataAndType(mUri, "image/*");
                    startActivity(intent);
                }
            }
        });

        imv_gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivity(intent);
            }
        });

    }

    /**
     * Decodes in two passes: first the bounds only, to read the image height, then the pixels with
     * a sample size of height/100, so the preview ends up about 100 pixels tall. For example, a
     * height of 2448 gives 24, which the decoder rounds down to the power of two 16, giving about
     * 153 rows. Heights under 100 give 0, which is clamped to 1 for full size.
     */
    public Bitmap getLoacalBitmap(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options); // 此时返回bm为空

        options.inJustDecodeBounds = false;
        int be = (int) (options.outHeight / (float) 100);
        if (be <= 0)
            be = 1;
        options.inSampleSize = be;

        return BitmapFactory.decodeFile(url, options);
    }
}
