/*
 * Shows the visit-area screen under a custom action bar and, when the ready button is tapped,
 * opens VisitantesActivity and finishes itself. The options menu has a back item that opens
 * VisitantesActivity and two logout items that open MainActivity. Each of these navigations uses
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the target in the back stack is brought
 * forward and the activities above it are closed.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class AreaVisitaActivity extends Activity {
	
	Button bListoAreaVisita;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.activity_area_visita);
		/*Mostrar ActionBar*/
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_area_visita);
		
		bListoAreaVisita = (Button)findViewById(R.id.btnListoAreaVisita);
		bListoAreaVisita.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				Intent i1 = new Intent(AreaVisitaActivity.this, VisitantesActivity.class);
				// CLEAR_TOP together with finish() keeps this screen from staying in the back
				// stack behind the visitor list.
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
				finish();
			}
		});			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_reg_visitantes, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
    	Intent intent;
		// Unhandled item ids fall to the default branch and go to the framework. The two logout
		// ids both open MainActivity: one returns at once, the other breaks out to the final
		// return true.
		switch (item.getItemId()) {
		case R.id.back:
			Log.i("ActionBar", "Atrás!");
			Intent intentBack = new Intent(getApplicationContext(), VisitantesActivity.class);
			intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentBack);
			return true;
		case R.id.logout_out:
			Intent intentOut = new Intent(getApplicationContext(), MainActivity.class);
			intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentOut);
			return true;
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
	
	
	

}
