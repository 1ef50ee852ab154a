/*
 * Shows its layout under a custom action bar with a confirm button that returns to
 * VisitantesActivity and finishes this screen. The options menu comes from the same resource as
 * the visitor registration screens. It sends back to VisitantesActivity or logs out to
 * MainActivity, each with CLEAR_TOP, so the activities above an existing instance of the target
 * are closed instead of the target being stacked again.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class TipoVisitanteActivity extends Activity {
    Button bListoTipoVisitante;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_visitante);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_tipo_visitante);

        bListoTipoVisitante = (Button)findViewById(R.id.btnListoTipoVisitante);
        bListoTipoVisitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TipoVisitanteActivity.this,VisitantesActivity.class);
                // When VisitantesActivity is below this screen, CLEAR_TOP alone already closes
                // this one. The finish() on the next lines also covers the case where it is not.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
               TipoVisitanteActivity.this.finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reg_visitantes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        Intent intentBack, intentLogout;
        switch (item.getItemId()) {
            // Unlike the confirm button, this path does not call finish(). It depends on CLEAR_TOP
            // to drop this screen.
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                intentBack = new Intent(getApplicationContext(), VisitantesActivity.class);
                intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                flag = true;
                break;

            case R.id.logout:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);
                flag = true;
                break;

            case R.id.logout_out:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);

            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }
}
