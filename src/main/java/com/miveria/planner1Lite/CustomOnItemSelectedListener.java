/*
 * Shows a short toast with the toString of the newly selected item each time the spinner selection
 * changes; a cleared selection does nothing.
 */
package com.miveria.planner1Lite;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Listener del spinner de turnos de TurnosActivity: muestra el turno elegido.
 */
public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Toast.makeText(parent.getContext(), "Turno: " + parent.getItemAtPosition(pos).toString(),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
