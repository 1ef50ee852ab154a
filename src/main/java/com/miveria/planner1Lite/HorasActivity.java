/*
 * Collects two free-text times and rejects the step if either is blank after trimming. Otherwise
 * it stores both in the PREFERENCES file and opens TurnosActivity.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Captura la hora de entrada y de salida del horario (hEntrada, hSalida, que lee DiasActivity) y
 * sigue a TurnosActivity.
 */
public class HorasActivity extends Activity {

	EditText etHoraEntrada;
	EditText etHoraSalida;
	Button bSiguiente;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_horas);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_horario);

		etHoraEntrada = (EditText) findViewById(R.id.etHoraEntrada);
		etHoraSalida = (EditText) findViewById(R.id.etHoraSalida);
		bSiguiente = (Button) findViewById(R.id.btnSiguiente);

		bSiguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String hEntrada = etHoraEntrada.getText().toString().trim();
				String hSalida = etHoraSalida.getText().toString().trim();

				// Only emptiness is checked, so any non-blank text, such as "8" or "abc", is
				// stored exactly as typed.
				if (TextUtils.isEmpty(hEntrada) || TextUtils.isEmpty(hSalida)) {
					UIHelper.ToastMessage(HorasActivity.this, "Captura la hora de entrada y la de salida");
					return;
				}
				Log.e("Hora Entrada", hEntrada);
				Log.e("Hora Salida", hSalida);

				// Guarda las horas en las preferencias
				SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("hEntrada", hEntrada);
				editor.putString("hSalida", hSalida);
				// commit saves before TurnosActivity starts, so later screens that read these keys
				// see the new values.
				editor.commit();

				Intent i = new Intent(HorasActivity.this, TurnosActivity.class);
				startActivity(i);
			}
		});
	}
}
