/*
 * Shows the result of a QR scan passed in the launching intent's extras and records it as an
 * attendance entry in the local Ve360DB database. onCreate fills the views from the extras and
 * copies the scanned id and status into static fields; on a fresh start only, it then runs
 * IdentTask. The task reads the client and location ids from the "PREFERENCES" store, stamps the
 * current time, writes those values back to the store and inserts one record. Its completion plays
 * the notification sound and offers a dialog that can open the attendance photo camera. The static
 * fields are how the activity hands data to the task, so onCreate sets them before calling
 * execute.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveria.planner1Lite.db.Ve360DB;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Calendar;

public class CaptureResultActivity extends BaseActivity {
    private ImageView mResultImage;
    private TextView mResultText;

    @ViewInject(R.id.tv_asistencia)
    private TextView tv_asistencia;

    @ViewInject(R.id.tv_codeType)
    private TextView tv_codeType;

    @ViewInject(R.id.tv_dataType)
    private TextView tv_dataType;

    @ViewInject(R.id.tv_metadata)
    private TextView tv_metadata;

    @ViewInject(R.id.tv_time)
    private TextView tv_time;

    ActionBar actionbar;
    LinearLayout.LayoutParams layoutparams ;
    TextView textview;
    /**
     * Static state shared between onCreate and IdentTask; it outlives the activity, so each new
     * scan overwrites the values of the previous one.
     */
    static String idUsuarioDB;
    static String idCliente = "";
    static String idUbicacion = "";
    static String horaHuella = "";
    static String fechaHuella = "";
    static String statusAsistencia = "";
    static String idLatitud = "";
    static String idLongitud = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Injection runs after setContentView so the annotated ids can be found in the loaded
        // layout.
        ViewUtils.inject(this);
        ActionBarTitleGravity();

        Bundle extras = getIntent().getExtras();
        mResultImage = (ImageView) findViewById(R.id.result_image);
        mResultText = (TextView) findViewById(R.id.result_text);





        if (null != extras) {
            String result = extras.getString("result");
            mResultText.setText("Resultado :" + result);
            // The scanned text itself becomes the user id stored in the attendance record.
            idUsuarioDB = result;


            String codeType = extras.getString("codeType");
            tv_codeType.setText(getString(R.string.text_code_type) + codeType);

            String dataType = extras.getString("dataType");
            tv_dataType.setText(getString(R.string.text_data_type) + dataType);

            String metadata = extras.getString("metadata");
            tv_metadata.setText(getString(R.string.text_metadata) + metadata);

            byte[] compressedBitmap = extras.getByteArray("barcode_bitmap");
            Bitmap barcode = null;
            if (compressedBitmap != null) {
                barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                // decodeByteArray gives an immutable bitmap, and the copy makes an editable
                // ARGB_8888 version. When the extra is missing, barcode stays null and the image
                // view is cleared.
                barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
            }
            mResultImage.setImageBitmap(barcode);

            // The displayed time comes from the clock now, separately from the time IdentTask
            // records a moment later.
            tv_time.setText(getString(R.string.text_time) +
                    getDateFormat("yyyy-MM-dd HH:mm", System.currentTimeMillis()));

            String stAsistencia = extras.getString("stAsistencia");
            tv_asistencia.setText("Estatus : " + stAsistencia);
            statusAsistencia = stAsistencia;


            // doInBackground ignores the argument 0. A screen recreated with the same extras (a
            // saved state is then present) shows the scan again without recording it twice.
            if (savedInstanceState == null) {
                new IdentTask().execute(0);
            }
        }
    }

    /**
     * Replaces the action bar title with a centred white TextView. Passing only
     * DISPLAY_SHOW_CUSTOM to setDisplayOptions clears the other options, so the standard title and
     * icon are hidden and only the custom view remains.
     */
    private void ActionBarTitleGravity(){
        actionbar = getActionBar();

        textview = new TextView(getApplicationContext());

        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        textview.setLayoutParams(layoutparams);

        // Setting text in textview.
        textview.setText("QR Asistencia");

        // Setting color to textview.
        textview.setTextColor(Color.WHITE);

        textview.setGravity(Gravity.CENTER);

        // Setting text size to textview.
        textview.setTextSize(20);

        textview.setPadding(20, 0, 0, 0);

        // Setting ActionBar custom view display option to true.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Finally set textview into ActionBar as custom view.
        actionbar.setCustomView(textview);
    }

    /**
     * Bound to the back label by the xUtils OnClick annotation during inject; the only handled id
     * closes this screen.
     */
    @OnClick(R.id.tv_back)
    private void onMyClick(View v) {

        switch (v.getId()) {
           case R.id.tv_back:
                finish();
                break;

            default:
                break;
        }
    }
    /**
     * Runs onPreExecute on the main thread (spinner, location ids), then doInBackground off it
     * (time stamp, preference writes, database insert), then onPostExecute on the main thread
     * (closing the spinner, feedback). The database helper is created together with the task. The
     * dialog field is set only in onPreExecute, and onPostExecute depends on it.
     */
    public class IdentTask extends AsyncTask<Integer, Integer, String> {

        ProgressDialog mypDialog;

        public Ve360DB asistenciaDB = new Ve360DB(CaptureResultActivity.this);;


        @Override
        protected String doInBackground(Integer... params) {

            Log.e("id - int a string", idUsuarioDB);
            Log.e("id Ubicacion E", idUbicacion);


            Log.e("IDLAT IDLONG idUB", "Ceros");

            //obtenemos le tiempo

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added; none of the parts are zero-padded.
            int mes = c.get(Calendar.MONTH)+1;
            int dia = c.get(Calendar.DAY_OF_MONTH);
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minuto = c.get(Calendar.MINUTE);
            int segundo = c.get(Calendar.SECOND);

            // For 9:05:03 this yields "9:5:3", and single-digit months and days appear without a
            // leading zero in fechaHuella as well.
            horaHuella = hora+":"+minuto+":"+segundo;
            fechaHuella = year+"-"+mes+"-"+dia;
            Log.e("Tiempo",horaHuella);
            Log.e("Fecha",fechaHuella);


            SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
            String key = "idCliente";
            String defaultValue = "0";
            // Each id falls back to "0" when its key was never stored, so a record is still
            // written without client or location data.
            idCliente = settings.getString(key, defaultValue);

            key = "idUbicacion";
            defaultValue = "0";
            idUbicacion = settings.getString(key, defaultValue);

            key = "idLatitud";
            defaultValue = "0";
            idLatitud = settings.getString(key, defaultValue);

            key = "idLongitud";
            defaultValue = "0";
            idLongitud = settings.getString(key, defaultValue);

            Log.e("id Ingresado",idUsuarioDB);
            // Saves the latest attendance values under these keys in the shared store; commit
            // writes synchronously, which stays off the main thread because this runs in
            // doInBackground.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("idUsuarioIns",idUsuarioDB);
            editor.putString("horaHuella", horaHuella);
            editor.putString("fechaHuella", fechaHuella);
            editor.putString("statusAsistencia", statusAsistencia);
            editor.commit();
            // Inserts one row per task run; selectRecords follows the insert, and the database is
            // closed before returning.
            asistenciaDB.createRecords(idUsuarioDB,idCliente,idUbicacion,horaHuella,fechaHuella,statusAsistencia,idLatitud,idLongitud);
            asistenciaDB.selectRecords();
            asistenciaDB.closeDB();


            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mypDialog.cancel();

            if (result.equals("error")) {

                HerramientasActivity.showSimpleDialog(CaptureResultActivity.this, "Alerta.",
                        "No existe ese No. de Empleado.\n\n1. Escriba # de empleado existente.\n2. Presione 'Entrada'.");



            } else if (result.equals("ok"))
            {
                try
                {
                    // A failure to get or play the default notification sound is only printed, so
                    // the success dialog still appears.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(CaptureResultActivity.this, notification);
                    r.play();
                }
                catch (Exception e)
                {

                    e.printStackTrace();
                }

                Log.e("id - postexecute", idUsuarioDB);
                // Como en la lista de asistencia, se ofrece la foto de la asistencia.
                new AlertDialog.Builder(CaptureResultActivity.this).setTitle("Registro.").setMessage("Exitoso.")
                        .setPositiveButton("Foto", new DialogInterface.OnClickListener() {
                            // The "Foto" button opens CamaraAsistenciaQrActivity for the
                            // attendance photo, while "Entendido" has no listener and only
                            // dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(CaptureResultActivity.this, CamaraAsistenciaQrActivity.class));
                            }
                        }).setNeutralButton("Entendido", null).show();
                asistenciaDB.closeDB();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String s = "Espere un momento.";
            SpannableString ss2 = new SpannableString(s);
            ss2.setSpan(new RelativeSizeSpan(1.4f), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss2.length(), 0);
            // A non-cancelable spinner keeps the user on this screen until onPostExecute cancels
            // it.
            mypDialog = new ProgressDialog(CaptureResultActivity.this);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mypDialog.setMessage(ss2);
            mypDialog.setIndeterminate(false);
            mypDialog.setCancelable(false);

            if (mypDialog != null && mypDialog.isShowing()) {
                mypDialog.cancel();
            } else {
                mypDialog.show();

            }

            // These location ids are read on the main thread only for logging; doInBackground
            // reads them again, and its values are the ones stored.
            SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
            String key = "idUbicacion";
            String defaultValue = "0";
            idUbicacion = settings.getString(key, defaultValue);

            key = "idLatitud";
            defaultValue = "0";
            idLatitud = settings.getString(key, defaultValue);

            key = "idLongitud";
            defaultValue = "0";
            idLongitud = settings.getString(key, defaultValue);

            Log.e("Iden Lat",idLatitud);
            Log.e("Iden Long", idLongitud);
        }
    }
}
