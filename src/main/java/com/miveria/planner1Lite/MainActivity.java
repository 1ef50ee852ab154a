/*
 * Wires twelve buttons to one shared click handler, which maps each button id to the activity it
 * opens.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Start screen: opens the attendance, visitor, incident and report screens, and the supervisor and
 * coordinator sign-in. Every "logout" and "back" of the other screens returns here.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Every id in this array needs a matching case in onClick. An id left out of the array
        // never gets the listener, even if onClick handles it.
        int[] botones = {R.id.btnAsistencias, R.id.btnServicio, R.id.btnVisitantes, R.id.btnVisitantesRegistro,
                R.id.btnTipoVisitante, R.id.btnAreaVisita, R.id.btnRegistroComputo, R.id.btnInfracciones,
                R.id.btnReporteAsistencias, R.id.btnDescargaHuella, R.id.btnSupervisor, R.id.btnCoordinador};
        for (int boton : botones) {
            findViewById(boton).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> pantalla;
        switch (v.getId()) {
            case R.id.btnAsistencias: pantalla = MenuAsistenciasActivity.class; break;
            case R.id.btnServicio: pantalla = ClientesUbicacionesListMain.class; break;
            case R.id.btnVisitantes: pantalla = VisitantesActivity.class; break;
            case R.id.btnVisitantesRegistro: pantalla = VisitantesRegistro.class; break;
            case R.id.btnTipoVisitante: pantalla = TipoVisitanteActivity.class; break;
            case R.id.btnAreaVisita: pantalla = AreaVisitaActivity.class; break;
            case R.id.btnRegistroComputo: pantalla = RegistroComputoActivity.class; break;
            case R.id.btnInfracciones: pantalla = InfraccionesActivity.class; break;
            case R.id.btnReporteAsistencias: pantalla = UbicacionesAsistenciaList.class; break;
            case R.id.btnDescargaHuella: pantalla = DescargaHuellaActivity.class; break;
            case R.id.btnSupervisor: pantalla = EntradaVE.class; break;
            case R.id.btnCoordinador: pantalla = EntradaCoordinador.class; break;
            // A view id with no matching case starts nothing.
            default: return;
        }
        // A plain intent with no flags, so each tap places the chosen screen on top of this one in
        // the back stack.
        startActivity(new Intent(this, pantalla));
    }
}
