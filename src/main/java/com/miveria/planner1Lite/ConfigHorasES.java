/*
 * Configures two daily time ranges and an offline-mode flag, all kept as strings in the private
 * "PREFERENCES" file. Each of the four time buttons reads its stored hour and minute, with a
 * default when absent, and opens a 24-hour TimePickerDialog seeded with them. The picked values
 * are committed as soon as the user confirms, independent of the save button. The save button
 * writes only the switch state under "modoSC" and then returns to SupervisorActivity, while the
 * options menu leads to MainActivity.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class ConfigHorasES extends Activity  implements TimePickerDialog.OnTimeSetListener{

	Button bHoraInicial;
	Button bHoraFinal;
	Button bHora2Inicial;
	Button bHora2Final;
	Button bGuardarConfig;
	
	Switch switchSinConexion;
	Switch s2;
	
	TimePicker timePickerIni;
	TimePicker timePickerFin;
	
	/**
	 * Each hour and minute is the decimal text of an int, e.g. picking 7:05 stores "7" and "5"
	 * with no zero padding; the click handlers turn them back into ints with Integer.parseInt.
	 */
	String horaInicial="",minutoInicial="",horaFinal="",minutoFinal="";
	String hora2Inicial="",minuto2Inicial="",hora2Final="",minuto2Final="";
	/**
	 * "1" when offline mode is stored as on, "0" otherwise.
	 */
	String sinConexion="";
	
	Calendar calendar=Calendar.getInstance();

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_config_horas);

	    final ActionBar actionBar = getActionBar();
	
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    actionBar.setCustomView(R.layout.action_bar_config_horas);
	  
	  bHoraInicial=(Button) findViewById(R.id.btnHoraIni);
	  bHoraInicial.setOnClickListener(new View.OnClickListener() 
	  {
		
		@Override
		public void onClick(View arg0) 
		{	
			Calendar.getInstance();
			
			SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			// The start of the first range defaults to 6:00 when nothing has been saved yet; the
			// four start/end pairs are stored independently of one another.
			horaInicial=settings.getString("horaInicial", "6");
			minutoInicial=settings.getString("minutoInicial", "0");
			
			// Values this screen wrote come from String.valueOf(int), so they parse; a stored
			// value in another format would throw NumberFormatException here.
			int hora = Integer.parseInt(horaInicial);
			int minuto = Integer.parseInt(minutoInicial);

			// The dialog opens on the stored time; its listener runs only when the user confirms,
			// so cancelling leaves the stored values as they were.
			TimePickerDialog mTimePicker = new TimePickerDialog(ConfigHorasES.this, new TimePickerDialog.OnTimeSetListener() 
			{
			    @Override
			    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
			    {
			    	SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The hour is 0–23 from the 24-hour picker and the minute 0–59; both are
					// committed together, so the next tap on this button opens at the new time.
					editor.putString("horaInicial", String.valueOf(selectedHour));
					editor.putString("minutoInicial", String.valueOf(selectedMinute));
					editor.commit();
			    }
			}, hora, minuto, true);//Yes 24 hour time
			mTimePicker.setTitle("Selecciona la Hora Inicial");
			mTimePicker.show();
			
			
			horaInicial=settings.getString("horaInicial", "6");
			minutoInicial=settings.getString("minutoInicial", "0");
			
			Log.e("Hora Inicial", horaInicial);
			Log.e("Minuto Inicial", minutoInicial);
			
			
		}
	});
	  
	  bHoraFinal=(Button) findViewById(R.id.btnHoraFin);
	  bHoraFinal.setOnClickListener(new View.OnClickListener() 
	  {
		
		@Override
		public void onClick(View arg0) 
		{	
			
			Calendar.getInstance();
			
			SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			// Same read, pick and save flow as the first button, for the end of the first range,
			// defaulting to 8:00.
			horaFinal=settings.getString("horaFinal", "8");
			minutoFinal=settings.getString("minutoFinal", "0");
			
			int hora = Integer.parseInt(horaFinal);
			int minuto = Integer.parseInt(minutoFinal);

			TimePickerDialog mTimePicker = new TimePickerDialog(ConfigHorasES.this, new TimePickerDialog.OnTimeSetListener() 
			{
			    @Override
			    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
			    {
			    	SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("horaFinal", String.valueOf(selectedHour));
					editor.putString("minutoFinal", String.valueOf(selectedMinute));
					editor.commit();
			    }
			}, hora, minuto, true);//Yes 24 hour time
			mTimePicker.setTitle("Selecciona la Hora Final");
			mTimePicker.show();
			
			
			horaFinal=settings.getString("horaFinal", "8");
			minutoFinal=settings.getString("minutoFinal", "0");
			
			Log.e("Hora Final", horaFinal);
			Log.e("Minuto Final",minutoFinal);
			
		}
	});
	  
	  bHora2Inicial=(Button) findViewById(R.id.btnHora2Ini);
	  bHora2Inicial.setOnClickListener(new View.OnClickListener() 
	  {
		
		@Override
		public void onClick(View arg0) 
		{	
			
			Calendar.getInstance();
			
			SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			// Start of the second range, defaulting to 18:00, with the same flow under its own
			// keys.
			hora2Inicial=settings.getString("hora2Inicial", "18");
			minuto2Inicial=settings.getString("minuto2Inicial", "0");
			
			int hora = Integer.parseInt(hora2Inicial);
			int minuto = Integer.parseInt(minuto2Inicial);

			TimePickerDialog mTimePicker = new TimePickerDialog(ConfigHorasES.this, new TimePickerDialog.OnTimeSetListener() 
			{
			    @Override
			    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
			    {
			    	SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("hora2Inicial", String.valueOf(selectedHour));
					editor.putString("minuto2Inicial", String.valueOf(selectedMinute));
					editor.commit();
			    }
			}, hora, minuto, true);//Yes 24 hour time
			mTimePicker.setTitle("Selecciona la Hora Inicial");
			mTimePicker.show();
			
			
			hora2Inicial=settings.getString("hora2Inicial", "18");
			minuto2Inicial=settings.getString("minuto2Inicial", "0");
			
			Log.e("Hora 2 Inicial", hora2Inicial);
			Log.e("Minuto  2 Inicial", minuto2Inicial);
			
		}
	});
	  
	  bHora2Final=(Button) findViewById(R.id.btnHora2Fin);
	  bHora2Final.setOnClickListener(new View.OnClickListener() 
	  {
		
		@Override
		public void onClick(View arg0) 
		{	
			
			Calendar.getInstance();
			
			SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			// End of the second range, defaulting to 20:00.
			hora2Final=settings.getString("hora2Final", "20");
			minuto2Final=settings.getString("minuto2Final", "0");
			
			int hora = Integer.parseInt(hora2Final);
			int minuto = Integer.parseInt(minuto2Final);

			TimePickerDialog mTimePicker = new TimePickerDialog(ConfigHorasES.this, new TimePickerDialog.OnTimeSetListener() 
			{
			    @Override
			    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
			    {
			    	SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("hora2Final", String.valueOf(selectedHour));
					editor.putString("minuto2Final", String.valueOf(selectedMinute));
					editor.commit();
			    }
			}, hora, minuto, true);//Yes 24 hour time
			mTimePicker.setTitle("Selecciona la Hora Final");
			mTimePicker.show();
			
			
			hora2Final=settings.getString("hora2Final", "20");
			minuto2Final=settings.getString("minuto2Final", "0");
			
			Log.e("Hora 2 Final", hora2Final);
			Log.e("Minuto 2 Final",minuto2Final);
			
		}
	});
	  
	  switchSinConexion = (Switch)findViewById(R.id.switchSinConexion);
		//Obtenemos el valor del Switch
	  SharedPreferences settings=getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		// Any stored value other than "1", including the default "0", leaves the switch in the
		// state its layout gives it.
		sinConexion=settings.getString("modoSC","0");
		
		//Colocamos el switch como se configuro en sus preferencias
		if(sinConexion.equals("1"))
		{
			switchSinConexion.setChecked(true);
		}
	  
	  bGuardarConfig=(Button) findViewById(R.id.btnGuardarConfig);
	  bGuardarConfig.setOnClickListener(new View.OnClickListener() 
	  {
		
		@Override
		public void onClick(View arg0) 
		{	
			// Only the switch state is saved here, because the four times were already committed
			// by their pickers; leaving without pressing save keeps any picked times but drops a
			// switch change.
			if(switchSinConexion.isChecked())
			{
				Log.e("Switch", String.valueOf(switchSinConexion.isChecked()));
				SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("modoSC", "1");
				editor.commit();
			}
			else
			{
				Log.e("Switch", String.valueOf(switchSinConexion.isChecked()));
				SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("modoSC", "0");
				editor.commit();
			}
	  
			// With CLEAR_TOP, an existing SupervisorActivity in the task is brought forward and
			// the activities above it, this one included, are finished.
			Intent i = new Intent(ConfigHorasES.this, SupervisorActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
		}
	});
}
	 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	 {
		 Toast.makeText(ConfigHorasES.this, "The Switch is " + (isChecked ? "on" : "off"), Toast.LENGTH_SHORT).show();
	 }

	/**
	 * Inflates the menu whose logout items are handled in onOptionsItemSelected; returning true
	 * makes the menu shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	 {
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.menu_men, menu);
	  return true;
	 }

	//Menu Item Handler
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	  // Handle item selection
		 switch (item.getItemId())
		  {
		        // Both logout items open MainActivity with CLEAR_TOP, finishing any activities
		        // above an existing MainActivity in the task.
		        case R.id.logout:
		            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		         	startActivity(intent);
		            return true;
		        case R.id.logout_out:
		        	Intent intentOut = new Intent(getApplicationContext(), MainActivity.class);
		        	intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intentOut);
		        default:
		            return super.onOptionsItemSelected(item);
		  }
	 }

	/**
	 * Required by the implemented OnTimeSetListener interface; each time button passes its own
	 * listener to its dialog, so this screen's pickers never call this method.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
	}
}
