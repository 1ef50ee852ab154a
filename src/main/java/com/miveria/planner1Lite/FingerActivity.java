/*
 * Builds a two-tab attendance screen whose fragments do the actual work: Entrada and Salida. It
 * replaces the action bar title with a custom TextView that shows the client and location names
 * saved in SharedPreferences. The back item and both logout menu items return to MainActivity and
 * clear the screens above it.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveria.planner1Lite.fragment.IdentificationFragment;
import com.miveria.planner1Lite.fragment.SalidaFragment;

/**
 * Asistencia por numero de empleado: pestañas "Entrada" (IdentificationFragment) y "Salida"
 * (SalidaFragment), con el cliente y la ubicacion guardados en el titulo.
 */
public class FingerActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;
	private FragmentManager fm;
	ActionBar actionbar;
	TextView textview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		// Needs only the action bar and the saved preferences, not the tab host, so it can run
		// before the tabs exist.
		ActionBarTitleGravity();
		fm = getSupportFragmentManager();
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, fm, R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("entrada").setIndicator("Entrada"), IdentificationFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("salida").setIndicator(getString(R.string.fingerprint_tab_salida)), SalidaFragment.class, null);
		/*Cambiar size y color de pestañas*/
		for (int i=0; i<mTabHost.getTabWidget().getChildCount();i++)
		{
		   // Each tab indicator built from a plain string holds a TextView with id
		   // android.R.id.title; the loop restyles that view on both tabs.
		   TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		   tv.setTextSize(18);
		   tv.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	private void ActionBarTitleGravity() {
		/*Recuperar datos almacenados en SharedPreferences*/
		SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		// With the default "0" the title reads "0 - 0" when no client or location has been saved.
		String nombreCliente = settings.getString("nomCliente", "0");
		String nombreUbicacion = settings.getString("nomUbicacion", "0");

		actionbar = this.getActionBar();
		textview = new TextView(this.getApplicationContext());
		textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textview.setText(nombreCliente+" - "+nombreUbicacion);
		textview.setTextColor(Color.WHITE);
		textview.setGravity(Gravity.LEFT);
		textview.setTextSize(15);
		textview.setPadding(20, 10, 0, 0);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(textview);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fingerprint, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/*Boton Atras / Cerrar sesion: regresar al menu principal*/
		switch (item.getItemId()) {
			case R.id.back:
			case R.id.logout_out:
			case R.id.logout:
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP removes the activities above MainActivity from the back stack, and
				// finish also closes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
