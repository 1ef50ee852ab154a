/*
 * Registers a visitor: it loads the visitor types from a server into a spinner, remembers the
 * chosen type, and on save posts the type, a comment and an optional photo. onCreate wires the
 * buttons and calls getData. The background fetch puts the response body in myJSON and then calls
 * showList, which fills visitasList and the spinner adapter. The spinner listener writes
 * "tipoVisita" and "nomVisita" into the "PREFERENCES" shared preferences, and the save button
 * reads "tipoVisita" and "rutaEvento" back from there. The preferences file is therefore the only
 * link between choosing a type and uploading, and the upload itself runs in uploadImage's
 * background task.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitantesActivity extends Activity {

	/**
	 * Form field name for the Base64 photo; it is sent on every upload and is an empty string when
	 * there is no photo.
	 */
	public static final String UPLOAD_KEY = "image";
	
	/**
	 * Copied from EntradaVE once, when this class is initialized, so later reassignments of the
	 * EntradaVE field are not seen here.
	 */
	static String UPLOAD_VISITANTE = EntradaVE.UPLOAD_VISITANTE;
	
	static String URL_TIPO_VISITANTE = EntradaVE.URL_TIPO_VISITANTE; 
	
    /**
     * The server's reply is an object with an array under "result", and each element carries a
     * "descripcion" string.
     */
    private static final String TAG_DESCRIPCION = "descripcion";
    private static final String TAG_RESULTS = "result";
    private static final String TAG_VALOR = "valor";
    
    /**
     * Raw response body, set by the fetch task's onPostExecute just before showList parses it.
     */
    String myJSON;
    
	Spinner dropdown;
	
	Button bCamara, bGuardar;
	
	TextView datetime;
	
	@ViewInject(R.id.etComment)
	EditText etComment;
	
	JSONArray visitas = null;
	
	/**
	 * One map per spinner row, each holding only the uppercased description; showList appends to
	 * it and never clears it.
	 */
	ArrayList<HashMap<String, String>> visitasList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro_visitantes);
		
		ActionBar actionBar = getActionBar();
		 
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_reg_visitantes);
		
		dropdown = (Spinner) findViewById(R.id.spinner1);
		
		dropdown.setSelection(0);
		
		visitasList = new ArrayList<HashMap<String, String>>();
		
		bCamara = (Button) findViewById(R.id.btnCamara);
		
		datetime = (TextView) findViewById(R.id.datetime);
		
		etComment = (EditText) findViewById(R.id.etComment);
						
			// Opens the camera screen; its result reaches this screen only through the
			// "rutaEvento" preference read on save.
			bCamara.setOnClickListener(new View.OnClickListener() {
	
				@Override
			    public void onClick(View v) {
			 
			      Intent i = new Intent(VisitantesActivity.this, CamaraActivity.class);
			      startActivity(i);
			 
			    }
			  });
			
			bGuardar = (Button) findViewById(R.id.btnGuardar);
			
			bGuardar.setOnClickListener(new View.OnClickListener() {
	
				@Override
			    public void onClick(View v) {
					
					 // Missing keys fall back to "0", so with no photo path or no selected type
					 // the values sent are "0".
					 SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
					 String rutaEvento = settings.getString("rutaEvento", "0");
					 String tipoVisita = settings.getString("tipoVisita", "0");
					 Log.e("Ruta evento", rutaEvento);
					 Log.e("Tipo Visita", tipoVisita);
					 String comentario = etComment.getText().toString();
					 //Si no hay foto, el registro se sube igualmente sin imagen.
					 //Obtener bitmap
					 Bitmap bitmap = BitmapFactory.decodeFile(rutaEvento);
					 // decodeFile returns null when the path is "0", missing or not an image, and
					 // that case still uploads, just without a photo.
					 if(bitmap != null){
						Log.e("Bitmap FotoE", String.valueOf(bitmap));
					 //Guarda la imagen en la base de datos
			    	 Bitmap reducBitmap = HerramientasActivity.getResizedBitmap(bitmap, 400);
					  // An empty comment is replaced by "Sin comentario", so the server always
					  // receives a non-empty comment.
					  if (comentario.equals("")) {
						  Log.e("LOG COMENTARIO", "Nulo");
						  uploadImage(reducBitmap, tipoVisita, "Sin comentario");
					  }
					  else{
						  Log.e("LOG COMENTARIO", etComment.getText().toString());
								  uploadImage(reducBitmap, tipoVisita, etComment.getText().toString());
					  }
					 }
					 else {
						 // A null bitmap is passed on deliberately; UploadImage then sends an
						 // empty image field.
						 Bitmap reducBitmap = null;
						 if (comentario.equals("")) {
							  Log.e("LOG COMENTARIO", "Nulo");
							  uploadImage(reducBitmap, tipoVisita, "Sin comentario");
						  }
						  else{
							  Log.e("LOG COMENTARIO", etComment.getText().toString());
							  uploadImage(reducBitmap, tipoVisita, etComment.getText().toString());
						  }
						// Shown right after the upload task starts, not after it finishes, so it
						// can appear before the server's result toast.
						Toast.makeText(VisitantesActivity.this, "No se ha tomado registro de foto.",Toast.LENGTH_LONG).show();
					 }
			    	 
			    	 
			 
			    }
			  });

		// Uses the device's default locale and time zone; the value is only displayed and is not
		// part of the upload.
		String currentDateTimeString = java.text.DateFormat.getDateTimeInstance().format(new Date());
		datetime.setText(currentDateTimeString);
		Log.e("Fecha Visitante", currentDateTimeString);
			  
		// Asynchronous: the spinner stays empty until the response arrives and showList runs on
		// the UI thread.
		getData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_infracciones, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
		    switch (item.getItemId()) {
		        // All three menu items open MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops
		        // the activities above an existing MainActivity in the task.
		        case R.id.back:
		            // go back to the main screen
		        	 Log.i("ActionBar", "Atrás!");
		            Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
		            intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intentBack);		            
		            return true;
		            
		        case R.id.logout_out:
		        	Intent intentOut = new Intent(getApplicationContext(), MainActivity.class);
		            intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intentOut);
		            return true;
		            
		        case R.id.logout:
		            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		            return true;
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}
			
	
	
    /**
     * Any JSONException stops parsing and leaves the adapter unset, though rows parsed before the
     * failure stay in visitasList.
     */
    protected void showList(){
		        try {
		            JSONObject jsonObj = new JSONObject(myJSON);
		            visitas = jsonObj.getJSONArray(TAG_RESULTS);

		            for(int i=0;i<visitas.length();i++){
		                JSONObject c = visitas.getJSONObject(i);
		                // Uppercased with the default locale, and this uppercased text is what
		                // gets stored as "nomVisita".
		                String descripcion = c.getString(TAG_DESCRIPCION).toUpperCase();

		                HashMap<String,String> visita = new HashMap<String,String>();

		                visita.put(TAG_DESCRIPCION,descripcion);

		                visitasList.add(visita);
		            }
		            
			 		SpinnerAdapter adapter = new SimpleAdapter(
			 			this, visitasList, R.layout.spinner_item_tipo_visitante,
			 			new String[]{TAG_DESCRIPCION}, new int[]{R.id.descripcion}
			 		);
		            
			 		// Setting the adapter makes the spinner select position 0, which normally
			 		// fires onItemSelected once and stores the first type without any user action.
			 		dropdown.setAdapter(adapter);

				     dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			             @Override
			             public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {

			            	HashMap<String, String> map =  (HashMap)parent.getItemAtPosition(position);

			                 // The name is read from the row's TextView, not from the map, so it
			                 // is the same uppercased text the user sees.
			                 TextView descripcion_visita = (TextView) view.findViewById(R.id.descripcion);
			                 
			                 // Both branches store the same values; only a choice other than the
			                 // first row also shows the confirmation toast.
			                 if (position > 0 ) {
			                	 // The stored type is the row position plus one, for example the
			                	 // third row (position 2) stores "3", so row order must match the
			                	 // server's numbering.
			                	 Integer tipoVisita = position + 1;
			                	 Log.e("Tipo Visitante", tipoVisita.toString());  
			                	 Log.e("Nombre Visitante", descripcion_visita.getText().toString());
			                	 
			                	 CustomToast miToast;
			                	 miToast = new CustomToast(getApplicationContext(),Toast.LENGTH_LONG);
			                	 miToast.show("Visitante: " + descripcion_visita.getText().toString());
				                 
			                	 SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
								 SharedPreferences.Editor editor = settings.edit();
								 editor.putString("tipoVisita", tipoVisita.toString());
								 editor.putString("nomVisita", descripcion_visita.getText().toString());
								 // commit writes synchronously, so a later tap on Save reads the
								 // new type.
								 editor.commit();
			                 }
			                 else {
			                	 Integer tipoVisita = position + 1;
			                	 SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
								 SharedPreferences.Editor editor = settings.edit();
								 editor.putString("tipoVisita", tipoVisita.toString());
								 editor.putString("nomVisita", descripcion_visita.getText().toString());
								 editor.commit();
			                 }
			             }

			             @Override
			             public void onNothingSelected(AdapterView<?> adapter) {
			             }
			         });
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    }
    
    public void getData(){
	        // Runs the HTTP call off the UI thread and hands the body, or null, to onPostExecute
	        // on the UI thread.
	        class GetDataJSON extends AsyncTask<String, Void, String> {

	            @Override
	            protected String doInBackground(String... params) {
	            	
					CloseableHttpClient httpclient = HttpClientBuilder.create().build();					
					HttpPost httppost = new HttpPost(URL_TIPO_VISITANTE);
					Log.e("URL EVENTOS", URL_TIPO_VISITANTE);
					// The POST carries no body; only the content-type header is set.
					httppost.setHeader("Content-type", "application/json");
					
					InputStream inputStream = null;
					String result = null;
					try {
					    HttpResponse response = httpclient.execute(httppost);           
					    HttpEntity entity = response.getEntity();

					    inputStream = entity.getContent();
					    // json is UTF-8 by default
					    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
					    StringBuilder sb = new StringBuilder();

					    String line = null;
					    // Each line gets a newline back, so the result ends with "\n", which
					    // JSONObject parsing tolerates.
					    while ((line = reader.readLine()) != null)
					    {
					        sb.append(line + "\n");
					    }
					    // An HTTP error status still yields its body as text; only an exception
					    // during the call or the read leaves result null.
					    result = sb.toString();
					    
					} catch (Exception e) { 
					    // on failure result stays null
					}
					finally {
					    // Close failures are ignored so they cannot replace a result that was
					    // already read.
					    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
					    try{httpclient.close();}catch(Exception squish){}
					}

	                return result;
	            }

	            @Override
	            protected void onPostExecute(String result){
	            	
	            	// A null result counts as no connectivity; MainActivity is started, but this
	            	// activity is not finished and stays on the back stack.
	            	if(result != null){
			            myJSON= result;
			            Log.e("ShowListResult", result);
				        showList();
		            }
		            else{
		            	Toast.makeText(VisitantesActivity.this, "Se necesita una conexión activa a Internet.",Toast.LENGTH_LONG).show();
		            	Intent i = new Intent(VisitantesActivity.this, MainActivity.class);
					    startActivity(i);
		            }	
	            }
	        }
	        GetDataJSON g = new GetDataJSON();
	        g.execute();
    }

        /**
         * Encodes at JPEG quality 100, and Base64.DEFAULT inserts line breaks about every 76
         * characters of output.
         */
        public String getStringImage(Bitmap bmp){
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
           byte[] imageBytes = baos.toByteArray();
           String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
           return encodedImage;
        }

        /**
         * Each call starts a new task, so repeated taps on Save send one request each.
         */
        public void uploadImage(Bitmap bitmap, final String tipoVisita, final String comentario) {
            class UploadImage extends AsyncTask<Bitmap,Void,String> {

                RequestHandler rh = new RequestHandler();
                /**
                 * Filled in doInBackground from the captured comentario; it exists only for
                 * logging and the form data.
                 */
                String comment = "";
                
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Bitmap... params) {
                    Bitmap bitmap = params[0];
                    String uploadImage = "";
                    String res= "";
                    // Both branches send the same four fields, "image", "tipo", "comentario" and
                    // "servidor"; they differ only in the image value.
                    if (bitmap == null) {
                    	uploadImage = "";
                    	comment = comentario;
                    	Log.e("Log imagen", uploadImage);
                        Log.e("Log", "Entra a upload visita");
                        Log.e("Log comentario", comment);
                        HashMap<String,String> data = new HashMap<>();
                        data.put(UPLOAD_KEY, uploadImage);
                        data.put("tipo", tipoVisita);
                        data.put("comentario", comment);
       	     		    data.put("servidor", EntradaVE.IP_Server);
                        res = rh.sendPostRequest(UPLOAD_VISITANTE,data);
                        Log.e("Log Comparacion res", res);
                        Log.e("UPLOAD Visitante:" , UPLOAD_VISITANTE);
                    }
                    else {
                    	uploadImage = getStringImage(bitmap);
                    	comment = comentario;
                        Log.e("Log imagen", uploadImage);
                        Log.e("Log", "Entra a upload evento");
                        Log.e("Log comentario", comment);
                        HashMap<String,String> data = new HashMap<>();
                        data.put(UPLOAD_KEY, uploadImage);
                        data.put("tipo", tipoVisita);
                        data.put("comentario", comment);
       	     		    data.put("servidor", EntradaVE.IP_Server);
                        res = rh.sendPostRequest(UPLOAD_VISITANTE,data);
                        Log.e("Log Comparacion res", res);
                        Log.e("UPLOAD Visitante:" , UPLOAD_VISITANTE);
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    Log.e("Log Comparacion s", s);
                    // Trimmed so that a trailing newline or spaces in the reply still match; a
                    // reply other than "ok", "error" or "errorFoto" shows no toast.
                    String resultComapare = s.trim();
                    if(resultComapare.compareTo("ok") == 0){
                    	Log.e("Log CompEntra if", resultComapare);
                    	Toast.makeText(VisitantesActivity.this, "Registro visita exitoso",Toast.LENGTH_LONG).show();
                    }
                    if(resultComapare.compareTo("error") == 0){
                    	Log.e("Log CompNoSubeFoto", resultComapare);
                    	Toast.makeText(VisitantesActivity.this, "Registro visita fallido",Toast.LENGTH_LONG).show();
                    }
                    // "errorFoto" means the server kept the visit but not the photo, so the user
                    // is told the record was saved without one.
                    if(resultComapare.compareTo("errorFoto") == 0){
                    	Log.e("Log CompSNFoto", resultComapare);
                    	Toast.makeText(VisitantesActivity.this, "Registro visita sin foto",Toast.LENGTH_LONG).show();
                    }
                }
            }

            UploadImage ui = new UploadImage();
            ui.execute(bitmap);
        }
        
 
}
