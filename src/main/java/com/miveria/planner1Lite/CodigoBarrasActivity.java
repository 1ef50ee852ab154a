/*
 * Shows two tabs, "Entrada" and a salida tab, hosting CodigoBarrasIdentificationFragment and
 * CodigoBarrasSalidaFragment under an action bar that shows the client and location names saved in
 * the "PREFERENCES" store. onCreate sets the title view first, then builds the FragmentTabHost,
 * then styles each tab label. The menu items lead back to MainActivity.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveria.planner1Lite.fragment.CodigoBarrasIdentificationFragment;
import com.miveria.planner1Lite.fragment.CodigoBarrasSalidaFragment;

public class CodigoBarrasActivity extends FragmentActivity {
    private static final String TAG = CodigoBarrasActivity.class.getSimpleName();
    private FragmentTabHost mTabHost;
    private FragmentManager fm;
    ActionBar actionbar;
    TextView textview;
    LinearLayout.LayoutParams layoutparams;


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        //Ubicarmos el texto de la ubicacion en el thitlebar
        ActionBarTitleGravity();

        fm = getSupportFragmentManager();
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before addTab. It ties the host to this activity's fragment manager and
        // uses realtabcontent as the container where each tab's fragment is shown.
        mTabHost.setup(this, fm, R.id.realtabcontent);
        mTabHost.addTab(
                mTabHost.newTabSpec("entrada").setIndicator("Entrada"),
                CodigoBarrasIdentificationFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec("salida").setIndicator(getString(R.string.fingerprint_tab_salida)),
                CodigoBarrasSalidaFragment.class, null);

        // Runs after both tabs are added, so it styles each label; the label is the
        // android.R.id.title view inside each indicator.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            //to set text color with respect to each tab
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);

            tv.setTextSize(18);
            tv.setTextColor(Color.parseColor("#ffffff"));
            // Logs the selected tab, which is the same on every pass of the loop.
            Log.e("Indice tab", String.valueOf(mTabHost.getCurrentTab()));
        }
    }

    private void ActionBarTitleGravity(){
        // Both names default to "0", so with nothing stored the title reads "0 - 0".
        final SharedPreferences settings = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        String nombreCliente = settings.getString("nomCliente", "0");
        String nombreUbicacion = settings.getString("nomUbicacion", "0");

        actionbar=getActionBar();
        textview=new TextView(getApplicationContext());
        layoutparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textview.setLayoutParams(layoutparams);
        textview.setText(nombreCliente + " - " + nombreUbicacion);
        textview.setTextColor(Color.WHITE);
        textview.setGravity(Gravity.LEFT);
        textview.setTextSize(15);
        textview.setPadding(20, 10, 0, 0);
        // With only DISPLAY_SHOW_CUSTOM set, the default title is hidden and the TextView takes
        // its place.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(textview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("onPause","Activo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onResume","Activo");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fingerprint, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back starts MainActivity with CLEAR_TOP and finishes this screen. The two logout items
        // start MainActivity the same way without calling finish; logout_out also passes the item
        // to super.
        switch (item.getItemId()) {
            case R.id.back:
                Log.i("ActionBar", "Atrás!");

                Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                finish();

                return true;
            case R.id.logout_out:
                Intent intentOut = new Intent(getApplicationContext(), MainActivity.class);
                intentOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentOut);

                return super.onOptionsItemSelected(item);
            case R.id.logout:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes every key to the default handling unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
