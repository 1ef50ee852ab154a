/*
 * Screen for choosing between QR entry and QR exit. xUtils ViewUtils.inject binds onMyClick to
 * both buttons, and each opens CaptureActivity with the extra stAsistencia set to "1" for entry or
 * "2" for exit. ActionBarTitleGravity swaps the action bar title for a centred white TextView.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class QrActivity extends BaseActivity {

	ActionBar actionbar;
	TextView textview;
	LinearLayout.LayoutParams layoutparams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_capture);
		ActionBarTitleGravity();
		// Must follow setContentView, so that the ids named in the OnClick annotation are found in
		// the inflated layout.
		ViewUtils.inject(this);
		init();
	}


	private void init() {
	}

	@OnClick({R.id.btn_entrada, R.id.btn_salida})
	public void onMyClick(View view) {
		switch (view.getId()) {
			case R.id.btn_entrada:
				Intent intentEntrada = new Intent(getApplicationContext(), CaptureActivity.class);
				intentEntrada.putExtra("stAsistencia", "1");
				startActivity(intentEntrada);
				break;
			case R.id.btn_salida:
				Intent intentSalida = new Intent(getApplicationContext(), CaptureActivity.class);
				intentSalida.putExtra("stAsistencia", "2");
				startActivity(intentSalida);
				break;
		}

	}

	/**
	 * Builds an implicit camera-capture intent and hands it to gotoActivity, inherited from
	 * BaseActivity.
	 */
	private void goTakePhoto() {
		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		gotoActivity(intent);
	}

	private void ActionBarTitleGravity() {

		actionbar = getActionBar();

		textview = new TextView(getApplicationContext());

		layoutparams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		textview.setLayoutParams(layoutparams);

		textview.setText("QR Asistencia");

		textview.setTextColor(Color.WHITE);

		textview.setGravity(Gravity.CENTER);

		textview.setTextSize(20);
		// The 20-pixel left padding shifts the centred text slightly to the right.
		textview.setPadding(20, 0, 0, 0);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionbar.setCustomView(textview);

	}


}
