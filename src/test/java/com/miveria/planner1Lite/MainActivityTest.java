/*
 * Checks that each main-menu button opens its own screen, starting from a fresh main screen each
 * time.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PlannerTestRunner.class)
public class MainActivityTest {

    @Test
    public void cadaBotonAbreSuPantalla() {
        // Each row pairs a button's view id with the activity class that button must open.
        Object[][] botones = {
                {"btnAsistencias", MenuAsistenciasActivity.class},
                {"btnServicio", ClientesUbicacionesListMain.class},
                {"btnVisitantes", VisitantesActivity.class},
                {"btnVisitantesRegistro", VisitantesRegistro.class},
                {"btnTipoVisitante", TipoVisitanteActivity.class},
                {"btnAreaVisita", AreaVisitaActivity.class},
                {"btnRegistroComputo", RegistroComputoActivity.class},
                {"btnInfracciones", InfraccionesActivity.class},
                {"btnReporteAsistencias", UbicacionesAsistenciaList.class},
                {"btnDescargaHuella", DescargaHuellaActivity.class},
                {"btnSupervisor", EntradaVE.class},
                {"btnCoordinador", EntradaCoordinador.class}};
        for (Object[] boton : botones) {
            // A new User and a new start for each button, so every tap is made from the main
            // screen rather than from the last screen opened.
            User user = new User();
            user.start(MainActivity.class);
            user.tap((String) boton[0]);
            // The button id is the failure message, so it names the row that failed.
            assertEquals(boton[0].toString(), boton[1], user.current().getClass());
        }
    }
}
