/*
 * Hosts two tabs, entry and exit, each showing its own list fragment inside R.id.realtabcontent,
 * under an action bar whose title shows the stored client and location names. onCreate builds that
 * title first, then wires the FragmentTabHost to the support FragmentManager before any tab is
 * added, and finally restyles the label of every tab. The options menu returns to MainActivity or
 * logs out to it, clearing the activities above it.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveria.planner1Lite.fragment.ListaIdentificationFragment;
import com.miveria.planner1Lite.fragment.ListaSalidaFragment;

public class AsistenciaActivity extends FragmentActivity {
	
	private static final String TAG = "FingerActivity";
	private FragmentTabHost mTabHost;
	private FragmentManager fm;
	ActionBar actionbar;
	TextView textview;
	LinearLayout.LayoutParams layoutparams;	
			
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		ActionBarTitleGravity();			
		fm = getSupportFragmentManager();			
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab, since the host needs the manager and the container id to
		// swap fragments when a tab is selected.
		mTabHost.setup(this, fm, R.id.realtabcontent);			
		mTabHost.addTab(mTabHost.newTabSpec("entrada").setIndicator("Entrada"), ListaIdentificationFragment.class, null);			
		mTabHost.addTab(mTabHost.newTabSpec("salida").setIndicator(getString(R.string.fingerprint_tab_salida)), ListaSalidaFragment.class, null);
		/*Cambiar size y color de pestañas*/
		for (int i=0; i<mTabHost.getTabWidget().getChildCount();i++)
		{
		   TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		   tv.setTextSize(18);
		   tv.setTextColor(Color.parseColor("#ffffff"));
		   // Logs the same selected index on every pass, since no tab is switched inside the loop.
		   Log.e("Indice tab", String.valueOf(mTabHost.getCurrentTab()));
		}	
		 
		
		
	}
	
	
	
	/**
	 * Replaces the action bar title with a left-aligned white TextView that reads "client -
	 * location" from the PREFERENCES file. A missing key reads as "0", so with neither key stored
	 * the title shows "0 - 0".
	 */
	private void ActionBarTitleGravity() {
		/*Recuperar datos almacenados en SharedPreferences*/
        SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE); 
        String nombreCliente = settings.getString("nomCliente", "0"); 
        String nombreUbicacion = settings.getString("nomUbicacion", "0");
 
		actionbar = this.getActionBar();
		textview = new TextView(this.getApplicationContext());
		layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textview.setLayoutParams(layoutparams);
		textview.setText(nombreCliente+" - "+nombreUbicacion);
		textview.setTextColor(Color.WHITE);
		/*Gravity.CENTER, Gravity.LEFT, Gravity.RIGHT*/
		textview.setGravity(Gravity.LEFT);
		textview.setTextSize(15);
		textview.setPadding(20, 10, 0, 0);;
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(textview);
				
	}
	
		

	@Override
	protected void onPause() {		
		super.onPause();
		Log.e("onPause", "Activo");		
	}

	@Override
	protected void onResume() {		
		super.onResume();
		Log.e("onResume", "Activo");		
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fingerprint, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	/*Boton Atras / Arriba*/        
		Intent intentBack, intent, intentOut;
    	// The back item opens MainActivity and finishes this screen; the logout item opens
    	// MainActivity and breaks to the final return true; unknown ids go to the framework.
    	switch (item.getItemId()) {    	    	
	        case R.id.back:
	        	Log.i("ActionBar", "Atrás!");
	            intentBack = new Intent(getApplicationContext(), MainActivity.class);
	            intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intentBack);
	            finish();
	            return true;
			case R.id.logout_out:
				intentOut = new Intent(getApplicationContext(), MainActivity.class);
				intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentOut);
			default:
	            return super.onOptionsItemSelected(item);
	        case R.id.logout:
	        	intent = new Intent(getApplicationContext(), MainActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
	        } 			
			return true;
	    }	
		        
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
	}
}
