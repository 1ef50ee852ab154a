/*
 * Supervisor menu where each button opens another screen and a switch turns a GPS fence on or off.
 * The switch state and the fence range live in the shared "PREFERENCES" file, under
 * "switchCercoGPS" ("1" or "0") and "distanciaCercoGPS" (kilometres as text). The stored state is
 * restored on creation and written on every change, and turning the switch on also asks for the
 * range in metres. The hardware back key is consumed, so this activity is finished only by the
 * start-operation button or the logout menu items, each of which returns to MainActivity with
 * CLEAR_TOP.
 */
package com.miveria.planner1Lite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class SupervisorActivity extends Activity {

    TextView logoff;
    Button bEmpleados;
    Button bClientes;
    Button bClientesMatriz;
    Button bInicioOperacion;
    Button bAsignHorario;
    Button bGPS;
    Button bConfigHoras;
    Button bUbicaciones;
    Button bConfigEmergencia;
    Button bRegHuella;


    /**
     * Tells lint to check this method's calls against API 14, which the Switch widget needs,
     * instead of the app's minimum level.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor);
        // Coloca la barra de título personalizada
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_config_equipo);

        bClientes = (Button) findViewById(R.id.btnCliente);
        bClientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these button listeners stacks its target screen on top of this one
                // without finishing it, so backing out of the target lands here again.
                Intent i = new Intent(SupervisorActivity.this, ClientesList.class);
                startActivity(i);
            }
        });

        bEmpleados = (Button) findViewById(R.id.btnEmpleados);
        bEmpleados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, EmpleadosActivity.class);
                startActivity(i);
            }
        });

        bClientesMatriz = (Button) findViewById(R.id.btnClienteMatriz);
        bClientesMatriz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, UbicacionMatrizActivity.class);
                startActivity(i);
            }
        });

        bAsignHorario = (Button) findViewById(R.id.btnAsignHorario);
        bAsignHorario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, HorarioActivity.class);
                startActivity(i);
            }
        });

        bInicioOperacion = (Button) findViewById(R.id.btnInicioOperación);
        bInicioOperacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, MainActivity.class);
                // setFlags replaces any flags rather than adding one. The finish() below removes
                // this screen even when MainActivity is not under it, so the supervisor menu
                // cannot be reached again with back.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                SupervisorActivity.this.finish();
            }
        });

        bConfigEmergencia = (Button) findViewById(R.id.btnConfigEmergencia);
        bConfigEmergencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, ConfigEmergencia.class);
                startActivity(i);
            }
        });

        bConfigHoras = (Button) findViewById(R.id.btnConfigHoras);
        bConfigHoras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, ConfigHorasES.class);
                startActivity(i);
            }
        });

        bUbicaciones = (Button) findViewById(R.id.btnUbicaciones);
        bUbicaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, UbicacionesActivity.class);
                startActivity(i);
            }
        });

        bRegHuella = (Button) findViewById(R.id.btnRegHuella);
        bRegHuella.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SupervisorActivity.this, FingerActivitySupervisor.class);
                startActivity(i);
            }
        });

        /////////////////////////////////
        // Switch para el cerco del GPS//
        ////////////////////////////////

        // Obten la referencia del Switch en tu layout
        final Switch switchCercoGPS = (Switch) findViewById(R.id.switch1);
        SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // A missing key reads as "0", so on first run the fence starts switched off.
        String switchCercoGPSPreferences = settings.getString("switchCercoGPS", "0");
        // Any stored value other than exactly "1" leaves the switch unchecked.
        if(switchCercoGPSPreferences.equals("1")){
            switchCercoGPS.setChecked(true);
        }
        else{
            switchCercoGPS.setChecked(false);
        }

        // Escucha cualquier cambio de estado del switch
        switchCercoGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonRaised, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Verifica el estado del switchCercoGPS
                if(isChecked) {

                    Log.e("Switch", "ON");
                    // This "1" goes through the outer editor and is committed at the end of the
                    // method, whether or not the user later saves a range.
                    editor.putString("switchCercoGPS", "1");

                    // Pide el rango del cerco en metros
                    AlertDialog.Builder alert = new AlertDialog.Builder(SupervisorActivity.this);

                    final EditText edittext = new EditText(SupervisorActivity.this);
                    alert.setMessage("Selecciona el rango del cerco en metros");
                    alert.setTitle("Rango del cerco GPS");

                    // The bare EditText accepts any text, so the save handler has to parse and
                    // validate what it gets.
                    alert.setView(edittext);

                    alert.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String distanciaCercoGpsMetros = edittext.getText().toString();

                            Double distanciaCercoGpsKmDecimal;
                            try {
                                // Converts metres to kilometres. For example, "250" becomes 0.25,
                                // stored as the string "0.25". Empty or non-numeric text throws
                                // NumberFormatException and returns early, leaving any previously
                                // stored range untouched.
                                distanciaCercoGpsKmDecimal = Double.parseDouble(distanciaCercoGpsMetros) / 1000;
                            } catch (NumberFormatException e) {
                                // Valor no numérico: no se guarda el rango
                                return;
                            }
                            String distanciaCercoGpsKm = String.valueOf(distanciaCercoGpsKmDecimal);
                            // Guarda el rango del cerco en kilómetros
                            SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("distanciaCercoGPS", distanciaCercoGpsKm);
                            editor.commit();
                        }
                    });

                    // Cancelling keeps the switch on, with "1" already stored and the previous
                    // range, if any, left in place.
                    alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    // show() returns at once, so the commit below runs while the dialog is still
                    // open.
                    alert.show();

                }else{
                    Log.e("Switch", "OFF");
                    editor.putString("switchCercoGPS", "0");
                }
                // This single commit writes the switch value for both branches. commit() is
                // synchronous, so the value is on disk before the method returns.
                editor.commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_men, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Detect the back button down
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        Intent intentLogout;
        switch (item.getItemId()) {
            // Both logout items start MainActivity with CLEAR_TOP and then finish this screen, so
            // it never stays under the main screen.
            case R.id.logout:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);
                SupervisorActivity.this.finish();
                flag = true;
                break;

            case R.id.logout_out:
                intentLogout = new Intent(getApplicationContext(), MainActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);
                SupervisorActivity.this.finish();


            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
