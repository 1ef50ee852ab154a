/*
 * Shows a searchable list of locations fetched from a server and opens an attendance list for the
 * one picked. onCreate wires the search box so every edit clears the shared ubicacionesList and
 * calls getData with the full current text, and it also loads once with an empty word. getData
 * runs a background task that probes connectivity, POSTs the word as a query parameter and hands
 * the raw body to onPostExecute, which stores it in myJSON and calls showList. showList parses
 * myJSON into ubicacionesList, binds it through a new SimpleAdapter and sets a click handler that
 * asks for 24 or 48 hours before starting ListaAsistenciasUbicacion.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbicacionesAsistenciaList extends Activity {
	
	ListView list;
    /**
     * Rows for the list, each a map with keys id and nombre; the one instance is cleared in place,
     * so each SimpleAdapter built in showList sees the same data.
     */
    ArrayList<HashMap<String, String>> ubicacionesList;
    ListAdapter adapter;
    
    private ArrayList<String> array_sort = new ArrayList<String>();
    int textlength = 0;
    private static final String TAG_RESULTS = "result";
    private static final String TAG_NAME = "nombre";
    private static final String TAG_ID = "id";
	
    public static EditText inputSearch;
    ArrayAdapter<String> adapter_list;
    
    /**
     * Raw body of the last finished request; showList parses it, so onPostExecute assigns it
     * before calling showList.
     */
    String myJSON;
    JSONArray ubicaciones = null;
    
    /**
     * Id of the last tapped row, written in onItemClick and read later when an hours option is
     * chosen.
     */
    String idUbicacion = "";
    
   static Httppostaux post;
   static String URL_UBICACIONES_ASISTENCIA = EntradaVE.URL_UBICACIONES_ASISTENCIA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubicaciones_list_view);
		
		
		android.app.ActionBar actionBar = getActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM replaces the whole option mask, so the bar shows just
		// the custom layout set next, without title or home.
		actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_ubicaciones);
		
		list = (ListView) findViewById(R.id.listView);
		ubicacionesList = new ArrayList<HashMap<String,String>>();
		
		//EditText
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		
		//TextWatcher: cada cambio en la busqueda vuelve a pedir la lista
		inputSearch.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				Log.e("ch CharSequence",String.valueOf(s));
				Log.e("ch CharSequence start",String.valueOf(start));
				Log.e("ch CharSequence before",String.valueOf(before));
				Log.e("ch CharSequence count",String.valueOf(count));
				
				
				
				// All three callbacks clear the rows, but only afterTextChanged refreshes the view
				// and fetches.
				ubicacionesList.clear();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.e("CharSequence",String.valueOf(s));
				Log.e("CharSequence start",String.valueOf(start));
				Log.e("CharSequence after",String.valueOf(after));
				Log.e("CharSequence count",String.valueOf(count));
				
				ubicacionesList.clear();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
				Log.e("Editable",String.valueOf(s));
				ubicacionesList.clear();
				// The adapter is only set in showList, always as a SimpleAdapter, so the cast
				// holds; before the first response it is null and the refresh is skipped.
				if (list.getAdapter() != null) ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
				// Every edit, including deleting down to an empty box, starts a new request with
				// the whole current text.
				getData(String.valueOf(s));
				
				
			}
		});
		
		
		// Initial load with an empty word, sent as palabra with no value.
		getData("");
		
	}
	
	// -------------------------------------------------------------------------
		//Funcion para verificar si existe conexion a internet
		public boolean isOnline() {
		    // Does blocking network I/O, so it must run off the UI thread; here it is called only
		    // from doInBackground.
		    boolean res = false;
		    
			try {
				Socket sock = new Socket();
				int timeoutMs = 1500;
				SocketAddress sockaddr = new InetSocketAddress(System.getProperty("planner1Lite.probe.host", "8.8.8.8"),
						Integer.getInteger("planner1Lite.probe.port", 53));
				// Waits up to 1500 ms; host and port come from system properties when set,
				// otherwise the defaults shown. Any IOException, such as a timeout or refusal,
				// leaves res false.
				sock.connect(sockaddr, timeoutMs);
				sock.close();
            	res = true;
			} catch (IOException e) {
			} 
		    
		    return res;
		}
		// -------------------------------------------------------------------------
	
	
	protected void showList(){
		try {
			
			// Cleared before parsing so a repeated call does not duplicate rows; if parsing then
			// fails, the list stays empty.
			ubicacionesList.clear();
			JSONObject jsonObj = new JSONObject(myJSON);
			ubicaciones = jsonObj.getJSONArray(TAG_RESULTS);
			
			// getString throws JSONException when id or nombre is missing, which stops the loop;
			// rows already added stay but no new adapter is set.
			for( int i = 0; i< ubicaciones.length();i++){
	            JSONObject c = ubicaciones.getJSONObject(i);
	            String id = c.getString(TAG_ID);
	            // Upper-cased for display, e.g. "Sala norte" becomes "SALA NORTE".
	            String name = c.getString(TAG_NAME).toUpperCase();
	            
	            HashMap<String, String> ubicacion = new HashMap<String, String>();
	            ubicacion.put(TAG_ID, id);
	            ubicacion.put(TAG_NAME, name);
	            
	            ubicacionesList.add(ubicacion);
	            
			}
			
			 // Built anew on each call, mapping id to R.id.id and nombre to R.id.name in each row.
			 ListAdapter adapter = new SimpleAdapter(
		             UbicacionesAsistenciaList.this, ubicacionesList, R.layout.list_ubicaciones_asistencia,
		             new String[]{TAG_ID,TAG_NAME}, new int[]{R.id.id, R.id.name}
		         );
			 list.setAdapter(adapter);
			 
			 //OnItemListener
			 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @SuppressWarnings("unchecked")
					@Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	                    HashMap<String, String> itemAtPosition = (HashMap<String, String>) parent.getItemAtPosition(position);
	                    TextView id_ubicacion = (TextView) view.findViewById(R.id.id);
	                    TextView nombre_ubicacion = (TextView) view.findViewById(R.id.name);
	                    
	                    Log.e("Ubicacion ID", id_ubicacion.getText().toString());
	                    Log.e("Nombre Ubicacion", nombre_ubicacion.getText().toString());
	                    
	                    // The id is read from the row's TextView, which the adapter filled from
	                    // the id key.
	                    idUbicacion = id_ubicacion.getText().toString();
	                    
	                    Log.e("idUbicacion", idUbicacion);
	                    
	                    final CharSequence horas[] = new CharSequence[] {"24 horas", "48 horas"};
	                    
	                    //Alert Dialog
	                    AlertDialog.Builder builder = new AlertDialog.Builder(UbicacionesAsistenciaList.this);
	    				builder.setCancelable(true);
	    				builder.setTitle("Seleccionar Horas");
	    				builder.setItems(horas, 
	    						new DialogInterface.OnClickListener() {
	    							
	    							@Override
	    							public void onClick(DialogInterface dialog, int which) {
	    								Log.e("Horas seleccionada", String.valueOf(which));
	    					   			Intent i = new Intent(UbicacionesAsistenciaList.this,ListaAsistenciasUbicacion.class);
	    					   			i.putExtra("idUbicacion", idUbicacion);
	    					   			// which is the index of the chosen entry, so "24 horas"
	    					   			// sends the string "0" and "48 horas" sends "1", not the
	    					   			// hour count.
	    					   			i.putExtra("horas", String.valueOf(which));
	    					   			startActivity(i);
	    								
	    							}
	    						}
	    				);
	    				builder.show();
	                }
	            });
			
		}catch (JSONException e) {
            e.printStackTrace();
        }
	    
	}
	
	public void getData(final String palabra) {
		// A local class so it can read the final palabra; a new instance is made per call because
		// an AsyncTask can execute only once.
		class GetDataJSON extends AsyncTask<String, Void, String> {
        		Boolean resultOnline =false;
        	
			@Override
			protected String doInBackground(String... params) {
				
				// The probe only sets the flag; the request below is sent either way and
				// onPostExecute decides what to show.
				if(isOnline()){
		        	resultOnline  = true;
		        	Log.e("Internet", "activo");  
		        	
		        } else {
		        	resultOnline  = false;
		        	Log.e("Internet", "inactivo");
		        }
				
				HttpClient httpclient = HttpClientBuilder.create().build();
		        // The one-argument encode uses the platform default charset and turns spaces into
		        // plus signs, e.g. "san jose" becomes "san+jose".
		        HttpPost httppost = new HttpPost(URL_UBICACIONES_ASISTENCIA + "?palabra=" + URLEncoder.encode(palabra));
		        Log.e("palabra", palabra);
		        Log.e("URL UB", URL_UBICACIONES_ASISTENCIA + "?palabra=" + URLEncoder.encode(palabra));
		        // The POST carries no body; the word travels only in the URL.
		        httppost.setHeader("Content-type", "application/json");

		        InputStream inputStream = null;
		        String result = null;
		      

		        try {
		            HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();

		            inputStream = entity.getContent();
		            // Decodes the body as UTF-8 through an 8-character buffer.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		            StringBuilder sb = new StringBuilder();

		            String line = null;
		            while ((line = reader.readLine()) != null)
		            {
		            	// A newline follows each line, so the result always ends with one;
		            	// JSONObject skips that trailing whitespace.
		            	sb.append(line + "\n");
		            }
		            result = sb.toString();
		            

		        } catch (Exception e) { 
		         
		        }
		        finally {
		            // Errors while closing are ignored so they cannot replace the result.
		            try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
		        }

				
				
				return result;
			}
			
			@Override
            protected void onPostExecute(String result){
                // resultOnline was set in doInBackground and is read here on the UI thread. The
                // list is rebuilt only when the connectivity check passed and a response came back;
                // otherwise a toast is shown and the current rows stay.
                myJSON=result;
                if(resultOnline)
                {
                   
                    if (myJSON != null) {
                        showList();
                    } else {
                        UIHelper.ToastMessage(UbicacionesAsistenciaList.this, R.string.error_conexion);
                    }
                    
                } else {
                    UIHelper.ToastMessage(UbicacionesAsistenciaList.this, "Internet inactivo", Toast.LENGTH_LONG);
                }
                
                
            }

			
			
		}
		
		 GetDataJSON g = new GetDataJSON();
		 // Runs with no parameters; doInBackground uses the captured palabra instead.
		 g.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
	// Returning true makes the inflated menu visible.
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case R.id.back:
	            //back button
	        	Log.i("ActionBar", "Atrás!");
	        	Intent intentBack = new Intent(getApplicationContext(), SupervisorActivity.class);
	        	// With CLEAR_TOP, if SupervisorActivity is already in the task, the activities
	        	// above it, this one included, are finished.
	        	intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intentBack);
	   	
	            break;
	        case R.id.logout:
	            //Log out
	        	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intent);

	            break;
	        // This case has no break, so after starting MainActivity it continues into default and
	        // returns the superclass result.
	        case R.id.logout_out:
	            //Log out
	        	Intent intentOut = new Intent(getApplicationContext(), MainActivity.class);
	        	intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intentOut);
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	        return true;
	}
	
}
