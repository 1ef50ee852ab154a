/*
 * Ties the legacy android.hardware.Camera to the view's lifecycle. The camera opens when the view
 * attaches and is released when the view detaches or its surface is destroyed; surfaceCreated
 * reopens it if it was released, then starts the preview. takePicture passes this view to the
 * camera as the PictureCallback. onPictureTaken then writes the JPEG bytes into the app's external
 * pictures folder, restarts the preview and posts the result to the listener on the UI thread. All
 * these callbacks share the camera field, which is null whenever the camera is released.
 */
package com.miveria.planner1Lite;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vista de camara: muestra la vista previa, toma la foto, la guarda en un archivo jpg y avisa
 * con OnTakePictureInfo.onTakePictureInofo(exito, archivo) en el hilo de la interfaz.
 */
public class CustomCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "CustomCameraView";
    private Camera camera = null;                       // Camara abierta mientras la vista esta en pantalla
    private OnTakePictureInfo onTakePictureInfo = null; // Escucha del resultado de la foto

    /** Resultado de la toma: _success indica si se guardo, _file es el archivo de la imagen. */
    public interface OnTakePictureInfo {
        void onTakePictureInofo(boolean _success, File _file);
    }

    public CustomCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnTakePictureInfo(OnTakePictureInfo _onTakePictureInfo) {
        onTakePictureInfo = _onTakePictureInfo;
    }

    /** Toma la foto; lanza una excepcion si no hay camara abierta. */
    public void takePicture() {
        // Only the JPEG callback is given; the shutter and raw callbacks are null, so
        // onPictureTaken receives the compressed image bytes.
        camera.takePicture(null, null, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        camera = Camera.open();                          // Camara trasera
    }

    @Override
    protected void onDetachedFromWindow() {
        liberarCamara();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // onAttachedToWindow does not run again after surfaceDestroyed released the camera, so
            // the camera must be reopened here before the preview can start.
            if (camera == null) {
                camera = Camera.open();                  // La pantalla regresa del segundo plano
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "No se pudo iniciar la vista previa", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        liberarCamara();                                 // La pantalla pasa a segundo plano
    }

    /**
     * Repeated calls do nothing: the null check and the reset to null let surfaceDestroyed and
     * onDetachedFromWindow both call this without releasing the camera twice.
     */
    private void liberarCamara() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Guarda el jpg recibido de la camara y avisa a la escucha. */
    @Override
    public void onPictureTaken(byte[] data, Camera _camera) {
        File carpeta = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Locale.US keeps the timestamp digits ASCII whatever the device language. The pattern has
        // one-second resolution.
        String nombre = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        final File file = new File(carpeta, nombre);
        boolean exito = false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            exito = true;
        } catch (IOException e) {
            Log.e(TAG, "No se pudo guardar la foto", e);
        }
        // La camara detiene la vista previa al tomar la foto
        _camera.startPreview();
        // Copied into a final local so that the anonymous Runnable can read it.
        final boolean success = exito;
        // post queues the callback on the view's UI thread, so the listener can update views
        // directly.
        post(new Runnable() {
            public void run() {
                if (onTakePictureInfo != null) {
                    // On failure the listener receives false and a null file, never a path to a
                    // missing or partial image.
                    onTakePictureInfo.onTakePictureInofo(success, success ? file : null);
                }
            }
        });
    }
}
