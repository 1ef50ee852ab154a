/*
 * Hosts EventosUbicacionMatrizFragment as the only tab of a FragmentTabHost on the shared
 * activity_fingerprint layout. All checking and navigation are done by the fragment.
 */
package com.miveria.planner1Lite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.miveria.planner1Lite.fragment.EventosUbicacionMatrizFragment;

/**
 * Pestaña única con EventosUbicacionMatrizFragment: valida el No. de empleado del evento y sigue a
 * EventosClientesListMatriz.
 */
public class EventosUbicacionMatrizActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab, so that the fragment manager and the realtabcontent
		// container are bound.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("empleado").setIndicator("Empleado"), EventosUbicacionMatrizFragment.class, null);
	}
}
