/*
 * Lets the user pick a shift pattern from a spinner and, on submit, stores a numeric code for it
 * under "hTurno" in the shared "PREFERENCES" file before opening DiasActivity. The submitted label
 * is also kept in the static field turno, so it outlives this instance and can be read by other
 * classes in the package. The menu's back item returns to MainActivity with CLEAR_TOP.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.rscja.deviceapi.Fingerprint;

public class TurnosActivity extends Activity {
	/**
	 * Holds the last submitted spinner label. It is set only in the submit handler and stays null
	 * until the first submit.
	 */
	static String turno;
	private Spinner spinner1;
	private Spinner spinner2;
	private Button bSubmit;
	private static final String TAG = "FingerActivity";
	
	public Fingerprint mFingerprint;

	
	

	@TargetApi(14)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_turnos);

		//Añade la barra de título en el XML
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_horario);

		// Both setup methods look up the same spinner into spinner1, so their order does not
		// matter.
		addListenerOnButton();
		addListenerOnSpinnerItemSelection();

	}


	public void addListenerOnSpinnerItemSelection() {
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner1.setOnItemSelectedListener(new CustomOnItemSelectedListener());
	}

	// get the selected dropdown list value
	public void addListenerOnButton() {

		spinner1 = (Spinner) findViewById(R.id.spinner1);
		bSubmit = (Button) findViewById(R.id.btnSubmit);

		bSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(TurnosActivity.this,
						"Guardar : \n" + "Turno : "+ spinner1.getSelectedItem(),
						Toast.LENGTH_SHORT).show();
				
				// getSelectedItem() returns null for an empty spinner, so this line assumes the
				// spinner has entries.
				turno = spinner1.getSelectedItem().toString();
				Log.e("Spinner",turno);

				// Guarda el turno en las preferencias
				SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				// Mapping: "12 x 12" to "1", "12 x 36" to "2", "12 x 24" to "3" and "24 x 24" to
				// "4". A label matching none of these writes nothing, keeping any earlier hTurno,
				// and DiasActivity is still opened.
				if(turno.equals("12 x 12")) {
					editor.putString("hTurno","1");
					editor.commit();
				}
				if(turno.equals("12 x 36")) {
					editor.putString("hTurno","2");
					editor.commit();
				}
				if(turno.equals("12 x 24")) {
					editor.putString("hTurno","3");
					editor.commit();
				}
				if(turno.equals("24 x 24")) {
					editor.putString("hTurno","4");
					editor.commit();
				}

				// Starts after the synchronous commit(), so the stored code is already saved when
				// the next screen launches.
				Intent i= new Intent(TurnosActivity.this,DiasActivity.class);
				startActivity(i);

			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		Intent intentBack;
		switch (item.getItemId()) {
		case R.id.back:
			Log.i("ActionBar", "Atrás!");
			intentBack = new Intent(getApplicationContext(),MainActivity.class);
			intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentBack);
			flag = true;
			break;

		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fingerprint, menu);
		return true;
	}
	/**
	 * These overrides only delegate to the superclass.
	 */
	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
