/*
 * Single-tab host for DescargaHuellaFragment that owns the fingerprint reader. The reader instance
 * is obtained once in onCreate, opened every time the screen comes to the front and freed every
 * time it leaves. The fragment can therefore use the reader only while the activity is resumed.
 */
package com.miveria.planner1Lite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;

import com.miveria.planner1Lite.fragment.DescargaHuellaFragment;
import com.rscja.deviceapi.Fingerprint;

/**
 * Descarga de huellas del servidor al lector: una pestaña con DescargaHuellaFragment, que usa el
 * lector mFingerprint de esta actividad. El lector se abre en onResume y se libera en onPause.
 */
public class DescargaHuellaActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;
	private FragmentManager fm;
	/**
	 * Public field read by the hosted fragment; it is usable only between onResume and onPause.
	 */
	public Fingerprint mFingerprint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);
		mFingerprint = Fingerprint.getInstance();
		fm = getSupportFragmentManager();
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, fm, R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("descarga").setIndicator("Descarga"), DescargaHuellaFragment.class, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFingerprint.init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFingerprint.free();
	}
}
