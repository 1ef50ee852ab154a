/*
 * Lets the user edit two emergency contact strings, addresses and phone numbers, kept under
 * "correosEmergencia" and "telefonosEmergencia" in the private "PREFERENCES" file. onCreate loads
 * both values, or a built-in default when a key is absent, into two text fields. The save button
 * writes the edited text back and then returns to SupervisorActivity.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ConfigEmergencia extends Activity{
	TextView logoff;
	/**
	 * Static, so these hold the last loaded or saved text for as long as the process lives, shared
	 * by every instance of this screen.
	 */
	static String correosEmergencia;
	static String telefonosEmergencia;

	Button bGuardarConfig;
	EditText etCorreos;
	EditText etTelefonos;
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_config_emergencia);
		
	    final ActionBar actionBar = getActionBar();
	
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    // Set the action bar view to be the custom layout that was created in the res/layout directory.
	    actionBar.setCustomView(R.layout.action_bar_config_emergencia);
		
		bGuardarConfig = (Button) findViewById(R.id.btnGuardarConfig);
		etCorreos = (EditText) findViewById(R.id.etCorreos);
		etTelefonos = (EditText) findViewById(R.id.etTelefonos);
		
		SharedPreferences settings = getSharedPreferences(
				"PREFERENCES", MODE_PRIVATE);
		correosEmergencia= settings.getString("correosEmergencia", "contacto@empresa.example");
		telefonosEmergencia= settings.getString("telefonosEmergencia", "5550000000");
		
		etCorreos.setText(correosEmergencia);
		etTelefonos.setText(telefonosEmergencia);
		
		bGuardarConfig.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				// The text is stored exactly as typed: an empty field saves an empty string, and
				// the default from onCreate comes back only if the key itself is absent.
				correosEmergencia=etCorreos.getText().toString();
				telefonosEmergencia=etTelefonos.getText().toString();
				
				Log.e("Correos de Emergencia", etCorreos.getText().toString());
				Log.e("Telefonos de Emergencia", etTelefonos.getText().toString());
				
				SharedPreferences settings = getSharedPreferences(
						"PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("correosEmergencia", correosEmergencia);
					editor.putString("telefonosEmergencia", telefonosEmergencia);
					// commit() writes synchronously, so both values are stored before navigation
					// starts.
					editor.commit();
				
				Intent i = new Intent(ConfigEmergencia.this, SupervisorActivity.class);
				// With CLEAR_TOP, an existing SupervisorActivity in the task is brought forward
				// and every activity above it, this one included, is finished.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
			}
		});
		
	}

}
