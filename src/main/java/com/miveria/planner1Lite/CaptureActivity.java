/*
 * Scans QR codes from the camera preview and passes the first one found to CaptureResultActivity.
 * The camera is opened in onResume and released in onPause, while the preview surface arrives on
 * its own through the SurfaceHolder callbacks. vista remembers the surface, so whichever of camera
 * or surface comes second starts the preview. Each preview frame goes to onPreviewFrame, which
 * decodes it with one reused QRCodeReader. On success it detaches the callback and builds metadata
 * text and a JPEG thumbnail. It then forwards stAsistencia from its own intent and finishes.
 */
package com.miveria.planner1Lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Lee un codigo QR de los cuadros de la vista previa de la camara y abre CaptureResultActivity
 * con el resultado y el estatus de asistencia (stAsistencia) que llego de QrActivity.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    /**
     * Null while the activity is paused; onPause releases the camera and onResume opens a new one.
     */
    private Camera camera = null;
    private SurfaceHolder vista = null;                 // Superficie de la vista previa, si ya existe
    /**
     * One reader is reused for every frame; onPreviewFrame resets it after each attempt.
     */
    private QRCodeReader lector = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        // Registering the callback keeps vista in step with the surface through surfaceCreated and
        // surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no argument opens the first back-facing camera. It runs on every
        // resume because onPause released the previous one.
        camera = Camera.open();
        // The callback is set again here because onPause cleared it before releasing the camera.
        camera.setPreviewCallback(this);
        // If the surface already exists, surfaceCreated will not fire again, so the preview starts
        // here; otherwise surfaceCreated starts it.
        if (vista != null) {
            iniciarVistaPrevia(vista);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches onPreviewFrame during
            // release. Setting camera to null afterwards makes iniciarVistaPrevia skip the preview
            // until the next resume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void iniciarVistaPrevia(SurfaceHolder holder) {
        try {
            // The surface can appear while no camera is open; the preview then waits for onResume.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            // A failure is only logged; the screen stays without a preview and no frames arrive.
            Log.e(TAG, "No se pudo iniciar la vista previa", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that onResume can start the preview on this surface later.
        vista = holder;
        iniciarVistaPrevia(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder stops onResume from starting a preview on a surface that no longer
        // exists.
        vista = null;
    }

    /** Busca un codigo QR en cada cuadro; al encontrarlo abre el resultado. */
    @Override
    public void onPreviewFrame(byte[] data, Camera _camera) {
        // Preview frames are NV21 by default, and their first width*height bytes are the luminance
        // plane, which is all PlanarYUVLuminanceSource reads. For example, a 640x480 frame uses
        // its first 307200 bytes.
        Camera.Size tamano = _camera.getParameters().getPreviewSize();
        // The crop spans the whole frame, and false means the image is not mirrored horizontally.
        PlanarYUVLuminanceSource fuente = new PlanarYUVLuminanceSource(data, tamano.width, tamano.height,
                0, 0, tamano.width, tamano.height, false);
        Result resultado;
        try {
            // HybridBinarizer turns the luminance into black and white using local thresholds
            // before the reader looks for a code.
            resultado = lector.decode(new BinaryBitmap(new HybridBinarizer(fuente)));
        } catch (ReaderException e) {
            return;                                      // Sin codigo en este cuadro, se espera el siguiente
        } finally {
            // The finally block resets the reader on both paths, so no state from one frame
            // carries into the next.
            lector.reset();
        }
        // Detaching the callback at once stops later frames from decoding again and opening a
        // second result screen before finish takes effect.
        _camera.setPreviewCallback(null);

        // Metadata becomes one "KEY: value" line per entry. BYTE_SEGMENTS is skipped because its
        // value holds byte arrays, whose toString is not readable.
        StringBuilder metadata = new StringBuilder();
        // The reader may return no metadata map at all, so the loop is guarded.
        if (resultado.getResultMetadata() != null) {
            for (Map.Entry<ResultMetadataType, Object> dato : resultado.getResultMetadata().entrySet()) {
                if (dato.getKey() != ResultMetadataType.BYTE_SEGMENTS) {
                    metadata.append(dato.getKey()).append(": ").append(dato.getValue()).append("\n");
                }
            }
        }

        // Miniatura del cuadro leido, en jpg
        Bitmap miniatura = Bitmap.createBitmap(fuente.renderThumbnail(), 0, fuente.getThumbnailWidth(),
                fuente.getThumbnailWidth(), fuente.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // renderThumbnail returns a grayscale image at half size per side, for example 320x240
        // from a 640x480 frame. JPEG quality 50 out of 100 keeps the bytes carried in the intent
        // small.
        miniatura.compress(Bitmap.CompressFormat.JPEG, 50, out);

        Intent intent = new Intent(getApplicationContext(), CaptureResultActivity.class);
        intent.putExtra("result", resultado.getText());
        intent.putExtra("codeType", resultado.getBarcodeFormat().toString());
        // ResultParser classifies the decoded text, for example as a URI or plain text, and the
        // name of that type is passed on.
        intent.putExtra("dataType", ResultParser.parseResult(resultado).getType().toString());
        intent.putExtra("metadata", metadata.toString());
        intent.putExtra("barcode_bitmap", out.toByteArray());
        // Copied from the intent that opened this screen so it reaches CaptureResultActivity
        // unchanged; it is null if that intent had none.
        intent.putExtra("stAsistencia", getIntent().getStringExtra("stAsistencia"));
        gotoActivity(intent);
        // finish takes the scanner off the back stack, so going back from the result skips it.
        finish();
    }
}
