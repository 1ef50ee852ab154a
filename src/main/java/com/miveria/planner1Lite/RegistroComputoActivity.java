/*
 * Shows its layout under a custom action bar and routes the menu items. Back goes to
 * VisitantesActivity and the logout items go to MainActivity. Each target is started with
 * FLAG_ACTIVITY_CLEAR_TOP, so when an instance of it is already on the back stack, the activities
 * above that instance, this screen included, are closed.
 */
package com.miveria.planner1Lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

public class RegistroComputoActivity extends Activity {

    Button bMarca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_computo);
        // Coloca la barra de título personalizada
        ActionBar actionBar = getActionBar();
        // Keeps only the custom view set on the next line, dropping the default title and home
        // display. This relies on the theme providing an action bar, since getActionBar() returns
        // null otherwise.
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_reg_computo);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reg_visitantes, menu);
        // Returning true makes the inflated items appear; this activity reuses the visitor
        // registration menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        Intent intentBack, intentLogout;
        switch (item.getItemId()) {
            case R.id.back:
                Log.i("ActionBar", "Atrás!");
                intentBack = new Intent(getApplicationContext(), VisitantesActivity.class);
                // No finish() follows, so this screen closes only when CLEAR_TOP finds
                // VisitantesActivity below it on the stack.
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
