/*
 * Records an event against the client and location that other screens have saved in the
 * "PREFERENCES" shared preferences, which is the state this screen shares with them. onCreate
 * shows the stored names, wires buttons to other screens and starts getData, whose background task
 * hands the server's JSON text to showList through myJSON. showList fills the spinner, and each
 * selection writes tipoEvento and nomEvento back to preferences. The save button reads those keys
 * plus rutaEvento and the comment, then calls uploadImage, which posts the event with an optional
 * Base64 JPEG and shows a toast that depends on the server's reply.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfraccionesActivity extends Activity {
	
	/**
	 * These copy EntradaVE's values when this class is first initialized. Later
	 * reassignments there are not seen here.
	 */
	static String URL_NOMBRE_CONNECT = EntradaVE.nombreConnect; 
	static String URL_EVENTOS = EntradaVE.URL_EVENTOS;
	static String UPLOAD_EVENTO = EntradaVE.UPLOAD_EVENTO;
	TextView tvNombreUsuario,tvIdUsuario,tvNombreCliente,tvNombreUbicacion;
	/**
	 * Spinner rows, one map per event holding only the "descripcion" key; showList appends to it
	 * and nothing clears it, so each further showList call adds rows after the existing ones.
	 */
	ArrayList<HashMap<String, String>> eventosList;
	Button bEditIdUsuario, bEditCliente, bEditUbicacion, bCamara, bGuardar;
	/**
	 * Raw response body of the events request, set by GetDataJSON.onPostExecute just before
	 * showList parses it.
	 */
	String myJSON;
	Spinner dropdown;
	JSONArray eventos = null;
	/**
	 * Replaced with a new instance on every onCreate and used here only by getUserName.
	 */
	static Httppostaux post;
	
	/**
	 * The save handler assigns this with findViewById before reading it, so that handler does not
	 * depend on the injection annotation.
	 */
	@ViewInject (R.id.etComment) EditText etComment;

	/**
	 * Form field name for the Base64 image, or an empty string when the event has no photo.
	 */
	public static final String UPLOAD_KEY = "image";
	/**
	 * Keys of the events response, which showList expects to look like
	 * {"result":[{"descripcion":"..."}, ...]}.
	 */
	private static final String TAG_RESULTS = "result";
	private static final String TAG_DESCRIPCION = "descripcion";
	private static final String TAG_VALOR = "valor";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infracciones);
		post=new Httppostaux();
		
		// getActionBar returns null when the theme has no action bar, so this screen needs a theme
		// that has one.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_infracciones);
		
		
		// Establecer Spinner sobre primera opcion
		dropdown = (Spinner) findViewById(R.id.spinner1);
		// No adapter is attached yet; showList sets it once the event list arrives.
		dropdown.setSelection(0);
		eventosList = new ArrayList<HashMap<String, String>>();
		//Compartir preferencias Usuario y Ubicación

		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		String strIdUser;
		String nombreCliente;
		String nombreUbicacion;
		strIdUser = settings.getString("idUsuarioIns", "Sin usuario");
		nombreCliente = settings.getString("nomCliente", "Sin cliente"); 
		nombreUbicacion = settings.getString("nomUbicacion","Sin ubicación"); 

				//Mostrar cliente y ubicación seleccionados
		tvIdUsuario = (TextView) findViewById(R.id.tvIdUsuario);
		tvNombreCliente = (TextView) findViewById(R.id.tvIdCliente);
		tvNombreUbicacion = (TextView) findViewById(R.id.tvIdUbicacion);
		
		// The view named for the user id shows client and location joined by " - ", e.g. "A - B".
		tvIdUsuario.setText(nombreCliente+" - "+nombreUbicacion);
		tvNombreCliente.setText(nombreCliente);
		tvNombreUbicacion.setText(nombreUbicacion);
		
		//Editar usuario
		bEditIdUsuario = (Button) findViewById(R.id.btnEditIdUsuario);
		// Preferences are read only in onCreate, so a choice made on the screen opened here shows
		// up only when this activity is created again.
		bEditIdUsuario.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(InfraccionesActivity.this, EventosUbicacionMatrizActivity.class);
						startActivity(i);
						}
					});
		//Editar cliente
		bEditCliente = (Button) findViewById(R.id.btnEditCliente);
		bEditCliente.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(InfraccionesActivity.this, EventosClientesListMatriz.class);
						startActivity(i);
						}
					});
		//Editar Ubicación
		bEditUbicacion = (Button) findViewById(R.id.btnEditUbicacion);
		bEditUbicacion.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(InfraccionesActivity.this, EventosUbicacionesListMatriz.class);
						startActivity(i);
						}
					});
		
		//Activar camara por evento seleccionado
		bCamara = (Button) findViewById(R.id.btnCamara);
		bCamara.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(InfraccionesActivity.this, CamaraActivity.class);
						startActivity(i);
						}
					});

		//Guardar registro de evento
		bGuardar = (Button) findViewById(R.id.btnGuardar);
		bGuardar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Both keys default to "0". With no stored photo path, decodeFile gets
						// "0", and when that does not decode the event is sent without an image.
						SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
						String fotoEvento;
						String tipoEvento;
						fotoEvento = settings.getString("rutaEvento", "0");
						tipoEvento = settings.getString("tipoEvento", "0");

						 Log.e("Ruta Evento",fotoEvento);
						 Log.e("Tipo Evento",tipoEvento);
						
						 //Obtener comentario del evento
						 etComment = (EditText) findViewById(R.id.etComment);
						 String comentarioEvento = etComment.getText().toString();

						//Estableciendo estado de imagenes y cargandola a BD	
						Bitmap bitmap = BitmapFactory.decodeFile(fotoEvento);
							if (bitmap != null) {
							Log.e("Bitmap FotoE", String.valueOf(bitmap));
							Bitmap reducBitmap = HerramientasActivity.getResizedBitmap(bitmap, 400); //Tamaño reducido de imagen					      									      
							if (comentarioEvento.equals("")) {
								Log.e("LOG COMENTARIO", "Nulo");
								uploadImage(reducBitmap,tipoEvento,"Sin comentario");
								}
							else {
								Log.e("LOG COMENTARIO", etComment.getText().toString());
								uploadImage(reducBitmap,tipoEvento,etComment.getText().toString());
								}
 
							} else {
								Bitmap reducBitmap = null;
								if (comentarioEvento.equals("")) {
									Log.e("COMENTARIO", "Nulo");
									uploadImage(reducBitmap,tipoEvento,"Sin comentario");
									}
								else {
									Log.e("COMENTARIO", etComment.getText().toString());
									uploadImage(reducBitmap,tipoEvento,etComment.getText().toString());
								}
							}
					}
				});
		// Returns at once; the spinner stays empty until the background request finishes and
		// showList runs.
		getData();
	}
	
	/**
	 * Posts the id as a form field and returns "nombreObtenido" from the first object of the
	 * reply. It returns "json_err" when the reply is null or empty, and an empty string when the
	 * first object lacks that key, because the JSONException is caught.
	 */
	public String getUserName(String id){
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
		nameValuePairs.add(new BasicNameValuePair("id",id));
		
		JSONArray jdata=post.getserverdata(nameValuePairs, URL_NOMBRE_CONNECT);      
		Log.e("URL", URL_NOMBRE_CONNECT);
		String nombre = new String();
        if(jdata!=null && jdata.length() > 0){
        	JSONObject json_data;
			try {
				json_data = jdata.getJSONObject(0);
	        	nombre=json_data.getString("nombreObtenido"); 			
				Log.e("nombreObtenido",nombre);  
			} catch (JSONException e) {
				e.printStackTrace();
			}

        }else{
           Log.e("JSON  ", "ERROR");
           nombre = "json_err";
        }
		return nombre;
		
	    }
	/**
	 * Uppercases each description before storing it. A JSONException at any point prints a trace
	 * and returns before the adapter is set, leaving any rows already appended in eventosList.
	 */
	protected void showList(){
		try {
			JSONObject jsonObj = new JSONObject(myJSON);
			eventos = jsonObj.getJSONArray(TAG_RESULTS);
				
			for(int i=0;i<eventos.length();i++){
				JSONObject c = eventos.getJSONObject(i);
				String descripcion = c.getString(TAG_DESCRIPCION).toUpperCase();
				
				
				HashMap<String,String> evento = new HashMap<String,String>();
				
				evento.put(TAG_DESCRIPCION,descripcion);

				eventosList.add(evento);
				}
			
			// Binds each row's "descripcion" value to the R.id.descripcion view of spinner_item.
			SpinnerAdapter adapter = new SimpleAdapter(InfraccionesActivity.this, eventosList, R.layout.spinner_item, 
					
					new String[]{TAG_DESCRIPCION}, 
					new int[]{R.id.descripcion});

			dropdown.setAdapter(adapter);
			dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, 
		                int position, long id) {
		        	// The map taken from the selected row is not used; the name is read from the
		        	// row's TextView instead.
		        	HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
		        			        	
		        	TextView descripcion_evento = (TextView) view.findViewById(R.id.descripcion);
		        	
		        	// Both branches store the same keys; position 0 only skips the logging. The
		        	// event type is position + 1, so the first row stores "1" and the third row,
		        	// position 2, stores "3".
		        	if (position > 0) {
		        		Integer tipoEvento = position + 1;    	        		
		    	        Log.e("Tipo Evento",tipoEvento.toString());
		    	        Log.e("Nombre Evento",descripcion_evento.getText().toString());
		        		        		
		        		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		        		SharedPreferences.Editor editor = settings.edit();

		        		editor.putString("tipoEvento", tipoEvento.toString());
		        		editor.putString("nomEvento", descripcion_evento.getText().toString());
		        		// commit writes synchronously, so the save handler later reads this
		        		// tipoEvento.
		        		editor.commit();
		        		}
		        	else {
		        		Integer tipoEvento = position + 1;
		        		
		        		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		        		SharedPreferences.Editor editor = settings.edit();

		        		editor.putString("tipoEvento", tipoEvento.toString());
		        		editor.putString("nomEvento", descripcion_evento.getText().toString());
		        		editor.commit();

		        		}
		        	
		  
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		    });
		}catch(JSONException e){
	 		e.printStackTrace();
			}
		}

	/**
	 * Sends a POST with a JSON content type and no body, then reads the reply line by line. result
	 * is assigned only after the whole body is read, so any exception leaves it null.
	 */
	public void getData(){
		class GetDataJSON extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... params) {
				CloseableHttpClient httpclient = HttpClientBuilder.create().build();			
				HttpPost httppost = new HttpPost(URL_EVENTOS);
				Log.e("URL EVENTOS", URL_EVENTOS);
				httppost.setHeader("Content-type", "application/json");
				
				InputStream inputStream = null;
				String result = null;
			        try {
	            HttpResponse response = httpclient.execute(httppost); 
	            HttpEntity entity = response.getEntity();

	            inputStream = entity.getContent();
	            // Decodes the body as UTF-8 through a reader with an 8-character buffer.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();

	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                // Each line gets a trailing "\n", so the text passed to showList ends with a
	                // newline; JSONObject parsing accepts that.
	                sb.append(line + "\n");
	            }
	            result = sb.toString();
	            } catch (Exception e) { 
	        	    } finally {
	            	// Each close has its own try, so a failure closing the stream still lets the
	            	// client be closed.
	            	try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
	            	try{httpclient.close();}catch(Exception squish){}
	          	  }
			
				return result;	
				}

			@Override
			protected void onPostExecute(String result){
				
				// Any non-null body reaches showList, including an error page, which then fails to
				// parse there. A null result means the request failed, and the user is sent to
				// MainActivity.
				if (result != null) {
					myJSON = result;
				Log.e("ShowListResult", result );
				showList();		
				}
				else {
					Toast.makeText(InfraccionesActivity.this,
							"Se necesita una conexión activa a Internet.", Toast.LENGTH_LONG).show();
					Intent i = new Intent(InfraccionesActivity.this, MainActivity.class);
					startActivity(i);
					}
				}
			}
		GetDataJSON g = new GetDataJSON();
		g.execute();
		}
	
	/**
	 * Compresses at JPEG quality 100. Base64.DEFAULT inserts line breaks every 76 characters, so
	 * the posted string contains newlines.
	 */
	public String getStringImage(Bitmap bmp){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageBytes = baos.toByteArray();
		String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
		return encodedImage;
		}
 
	//Registro del evento en el servidor
	public void uploadImage(Bitmap bitmap,final String tipEvento,final String comentario) {
		class UploadImage extends AsyncTask<Bitmap,Void,String>{
 
			RequestHandler rh = new RequestHandler();
			/**
			 * Filled from comentario inside doInBackground before it is logged and posted.
			 */
			String comment="";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
 
			@Override
			protected String doInBackground(Bitmap... params) {
				String uploadImage;
				String res;
				Bitmap bitmap = params[0];
				if (bitmap == null) {
					uploadImage = "";
					comment = comentario;
					Log.e("Log imagen",uploadImage);
					Log.e("Log","Entra a upload evento");
					Log.e("Log comentario",comment);

					SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					String idUsuario;
					String idUbicacion;
					String idLatitud;
					String idLongitud;
					
					// Without a photo a missing user id defaults to "1"; the photo branch uses
					// "0".
					idUsuario = settings.getString("idUsuarioIns", "1");
					idUbicacion = settings.getString("idUbicacion", "0");
					idLatitud = settings.getString("idLatitud", "0");
					idLongitud = settings.getString("idLongitud", "0");
					
					Log.e("idUsuario SAVE",idUsuario);
					Log.e("idUbicacion SAVE",idUbicacion);
					Log.e("idLatitud SAVE",idLatitud);
					Log.e("idLongitud SAVE",idLongitud);
					
					HashMap<String, String> data = new HashMap<>();
			 
					data.put(UPLOAD_KEY, uploadImage);
					data.put("tipo",tipEvento);
					data.put("comentario",comment);
					// Read from EntradaVE at send time, unlike the URL copies taken when the class
					// was initialised.
					data.put("servidor",EntradaVE.IP_Server);
					data.put("idUsuario",idUsuario);
					data.put("idUbicacion",idUbicacion);
					data.put("idLatitud",idLatitud);
					data.put("idLongitud",idLongitud);
					// The reply string from sendPostRequest becomes the argument of onPostExecute.
					res = rh.sendPostRequest(UPLOAD_EVENTO,data);
					
					Log.e("Comparacion res",res);
			 
					Log.e("UPLOAD Evento:",UPLOAD_EVENTO);
					}
				else {
					uploadImage = getStringImage(bitmap);
					comment = comentario;
					Log.e("Log imagen",uploadImage);
					Log.e("Log","Entra a upload evento");
					Log.e("Log comentario",comment);

					SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					String idUsuario;
					String idUbicacion;
					String idLatitud;
					String idLongitud;
					
					idUsuario = settings.getString("idUsuarioIns", "0");
					idUbicacion = settings.getString("idUbicacion", "0");
					idLatitud = settings.getString("idLatitud", "0");
					idLongitud = settings.getString("idLongitud", "0");
					
					Log.e("idUsuario SAVE",idUsuario);
					Log.e("idUbicacion SAVE",idUbicacion);
					Log.e("idLatitud SAVE",idLatitud);
					Log.e("idLongitud SAVE",idLongitud);

					HashMap<String, String> data = new HashMap<>();
			 
					data.put(UPLOAD_KEY, uploadImage);
					data.put("tipo",tipEvento);
					data.put("comentario",comment);
					data.put("servidor",EntradaVE.IP_Server);
					data.put("idUsuario",idUsuario);
					data.put("idUbicacion",idUbicacion);
					data.put("idLatitud",idLatitud);
					data.put("idLongitud",idLongitud);
					res = rh.sendPostRequest(UPLOAD_EVENTO,data);
					
					Log.e("Log Comparacion res",res);
			 
					Log.e("UPLOAD Evento:",UPLOAD_EVENTO);
					}

				
				return res;
				}
			@Override
			protected void onPostExecute(String s) {
				
				super.onPostExecute(s);
				
				Log.e("Comparacion s",s);
				
				// After trimming, only an exact "ok", "error" or "errorFoto" shows a toast; any
				// other reply shows nothing to the user.
				String resultComapare = s.trim();
				if (resultComapare.compareTo("ok") == 0) {
					Log.e("CompEntra if",resultComapare);
					Toast.makeText(InfraccionesActivity.this,
							"Registro evento exitoso", Toast.LENGTH_LONG).show();				
				}
				if (resultComapare.compareTo("error") == 0) {
					Log.e("CompNoSubeFoto",resultComapare);
					Toast.makeText(InfraccionesActivity.this,
					"Registro evento fallido", Toast.LENGTH_LONG).show();
				}
				if (resultComapare.compareTo("errorFoto") == 0) {
					Log.e("CompSNFoto",resultComapare);
					Toast.makeText(InfraccionesActivity.this,
					"Registro evento sin foto", Toast.LENGTH_LONG).show();
				}
			}
		}
 
		// Each save click starts a new task, so repeated clicks send one request each.
		UploadImage ui = new UploadImage();
		ui.execute(bitmap);
	}
}
