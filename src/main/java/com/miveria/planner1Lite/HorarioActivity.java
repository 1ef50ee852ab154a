/*
 * Hosts HorarioFragment as the only tab of a FragmentTabHost on the shared activity_fingerprint
 * layout; the fragment does all the work.
 */
package com.miveria.planner1Lite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.miveria.planner1Lite.fragment.HorarioFragment;

/**
 * Pestaña única con HorarioFragment: valida el No. de empleado y sigue a HorasActivity.
 */
public class HorarioActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must precede addTab, so that the fragment manager and the realtabcontent container
		// are bound.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("horario").setIndicator("Horario"), HorarioFragment.class, null);
	}
}
