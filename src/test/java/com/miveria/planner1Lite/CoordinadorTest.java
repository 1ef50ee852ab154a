/*
 * Robolectric tests that drive the coordinator flow from MainActivity: sign-in, employee-number
 * lookup and the coordination form. They check the screen shown, the messages and the rows stored
 * in the coordinaciones table.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The coordinator: sign-in, employee number, coordination record uploaded to the server stand-in. */
@RunWith(PlannerTestRunner.class)
public class CoordinadorTest {

    private final UsuarioSupervisor u = new UsuarioSupervisor();

    /**
     * Shared sign-in with the supervisor account, starting from a fresh MainActivity.
     */
    private void entraCoordinador() {
        u.start(MainActivity.class);
        u.tap("btnCoordinador");
        u.type("etUserName", "supervisor");
        u.type("etPass", "super123");
        u.tap("btnSingIn");
    }

    @Test
    public void registroDeCoordinacion() {
        entraCoordinador();
        assertEquals(CoordinadorAcvitity.class, u.current().getClass());
        u.type("etPageId", "102");
        u.tap("btnIdent");
        // Employee 102 is known, so the configuration screen opens.
        assertEquals(CoordinacionConfiguracionActivity.class, u.current().getClass());

        u.pick("spinner1", "DOBLE TURNO");
        u.pick("spinner2", "INCAPACIDAD");
        u.tap("fechaIncidenciaTE");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 15);
        // updateDate counts months from zero, so (2024, 4, 15) is 15 May, which the screen shows
        // as 2024-05-15 once OK confirms.
        u.tap("OK");
        assertTrue(u.screen().contains("2024-05-15"));
        u.type("noPersonalFaltante", "105");
        u.type("etComment", "Cubrio turno nocturno");
        u.tap("btnGuardar");

        assertTrue(u.screen().contains("Registro Coordinacion exitoso"));
        // Expects exactly one stored row with all these column values; both spinner choices above
        // are stored as "2".
        assertEquals(1, Registros.filas("coordinaciones", "idUsuario", "102", "tipoIncidenciaTE", "2",
                "fechaIncidencia", "2024-05-15", "idUsuarioFaltante", "105", "tipoFaltante", "2",
                "comentario", "Cubrio turno nocturno").size());

        // the next record, on a new screen with no date picked, does not take the date stored before
        u.back();
        // back leaves the configuration screen, and a new identification opens it again with no
        // date chosen.
        u.type("etPageId", "102");
        u.tap("btnIdent");
        u.type("etComment", "Sin fecha");
        u.tap("btnGuardar");
        // With no date picked, the row holds "0000/00/00" and not the earlier 2024-05-15.
        assertEquals(1, Registros.filas("coordinaciones", "comentario", "Sin fecha", "fechaIncidencia", "0000/00/00").size());
    }

    @Test
    public void coordinadorRechazadoElGuardiaVaALaPantallaPrincipalYNumeroDesconocido() {
        u.start(MainActivity.class);
        u.tap("btnCoordinador");
        // Empty fields are rejected with the error message, and the screen stays open for another
        // attempt.
        u.tap("btnSingIn");
        assertTrue(u.screen().contains("Error: Nombre de usuario o password incorrectos"));
        u.type("etUserName", "guardia");
        u.type("etPass", "guardia123");
        u.tap("btnSingIn");
        // The guard account signs in but lands on MainActivity instead of the coordinator screen.
        assertEquals(MainActivity.class, u.current().getClass());

        // After back, the next sign-in uses the supervisor account from the screen now shown.
        u.back();
        u.type("etUserName", "supervisor");
        u.type("etPass", "super123");
        u.tap("btnSingIn");
        u.type("etPageId", "888");
        u.tap("btnIdent");
        // Employee 888 has no record, so a dialog reports it; Aceptar closes the dialog and the
        // coordinator screen stays.
        assertTrue(u.screen().contains("No existe ese NSS de empleado"));
        u.tap("Aceptar");
        assertEquals(CoordinadorAcvitity.class, u.current().getClass());
    }
}
