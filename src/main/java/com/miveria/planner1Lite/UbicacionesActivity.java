/*
 * Lists six fixed location names. Tapping one shows a "Ubicación registrada" toast and returns to
 * SupervisorActivity with CLEAR_TOP. Separately, getUbicaciones sends an "id" parameter through
 * Httppostaux to the URL copied from EntradaVE and reads the "ubicacion" field of the first JSON
 * object in the reply. AsyncUbicaciones runs that request on a background thread behind a progress
 * dialog the user cannot dismiss. The list on screen does not depend on that request. The menu's
 * back item goes to SupervisorActivity and the logout items go to MainActivity.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miveria.planner1Lite.library.Httppostaux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class UbicacionesActivity extends Activity {
    Httppostaux post;

    /**
     * Copied once, when the class is initialised. Later changes to EntradaVE.URL_UBICACIONES are
     * not seen here.
     */
    static String URL_UBICACIONES = EntradaVE.URL_UBICACIONES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicaciones);

        // getUbicaciones uses this client, so it must not run before onCreate.
        post= new Httppostaux();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_ubicaciones);

        // Lista que muestra las ubicaciones
        final ListView listview = (ListView) findViewById(R.id.listview);
        // Ubicaciones fijas
        String[] values = new String[] {"1. Corporativo Norte",
                "2. Tiendas Alfa",
                "3. Librería Beta",
                "4. Telecom Gamma",
                "5. Súper Delta",
                "6. Universidad Épsilon"};
        //Se guardan todos los datos de values en la lista
        final ArrayList<String> list = new ArrayList<String>();
        // The adapter receives a growable ArrayList. An ArrayAdapter built from a plain array
        // would reject add and remove calls.
        for (int i = 0; i < values.length; ++i) {
            list.add(values[i]);
        }
        final StableArrayAdapter adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);

        // Al seleccionar una ubicación se registra y se vuelve al supervisor
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The item is the row's label, so position 0 gives "1. Corporativo Norte". It is
                // only logged; nothing is stored before returning.
                String item = (String) parent.getItemAtPosition(position);
                Log.e("Infracciones Posicion",item);
                new CustomToast(UbicacionesActivity.this.getApplicationContext(), Toast.LENGTH_LONG).show("Ubicación registrada");

                Intent i = new Intent(UbicacionesActivity.this, SupervisorActivity.class);
                // There is no finish(). This screen closes through CLEAR_TOP when
                // SupervisorActivity is below it on the stack.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });
    }

    /**
     * Does network I/O synchronously, so it has to run off the main thread, as AsyncUbicaciones
     * does. It returns "json_err" for a null or empty array. It returns "" when the first element
     * is not an object or lacks "ubicacion", because that JSONException is only printed.
     */
    public String getUbicaciones(){
        String id = "1";
        String ubicaciones= "";

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id",id));
        JSONArray jdata = post.getserverdata(nameValuePairs, URL_UBICACIONES);
        Log.e("URL de Ubicaciones:",URL_UBICACIONES);
        if(jdata != null && jdata.length() > 0) {
            try {
                ubicaciones = jdata.getJSONObject(0).getString("ubicacion");
                Log.e("Ubicacion",ubicaciones);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.e("JSON", "ERROR");
            ubicaciones = "json_err";
        }
        return ubicaciones;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        Intent intentBack, intentLogout;
        switch (item.getItemId()) {
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                intentBack = new Intent(getApplicationContext(), SupervisorActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                flag = true;
                break;

            case R.id.logout:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);
                flag = true;
                break;

            case R.id.logout_out:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);

            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * Gives each row an id equal to its label's index in the list passed to the constructor, for
     * example "3. Librería Beta" gets 2. Because it reports those ids as stable, the ListView can
     * track rows across data changes. Duplicate labels share the index of their last occurrence,
     * since later puts overwrite earlier ones.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // A label added after construction has no map entry, and unboxing that null throws
            // NullPointerException.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    public class AsyncUbicaciones extends AsyncTask <String, String, String>{
        ProgressDialog pDialog;
        RequestHandler rh = new RequestHandler();

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(UbicacionesActivity.this);
            pDialog.setMessage("Buscando...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the back key cannot dismiss the dialog. It stays up until
            // onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The fetched value is only logged here; it is not handed to onPostExecute or to the
            // list.
            String ubicaciones = getUbicaciones();
            Log.e("ResUbicaciones",ubicaciones);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after doInBackground finishes, closing the dialog opened in
            // onPreExecute.
            pDialog.dismiss();

        }
    }

}
