/*
 * Hosts CoordinacionFragment as the only tab of a FragmentTabHost built from the shared
 * activity_fingerprint layout. The employee-number check and the move to the next screen all
 * happen inside the fragment.
 */
package com.miveria.planner1Lite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.miveria.planner1Lite.fragment.CoordinacionFragment;

/**
 * Pestaña única con CoordinacionFragment: valida el No. de empleado y sigue a CoordinacionConfiguracionActivity.
 */
public class CoordinadorAcvitity extends FragmentActivity {

	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab, because it binds the fragment manager and the
		// realtabcontent container where the tab's fragment is placed.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("coordinacion").setIndicator("Coordinación"), CoordinacionFragment.class, null);
	}
}
