/*
 * Robolectric tests of the visitor log, driven by a User helper that starts activities and taps or
 * types by view id or shown text. The first test creates a visit from the main screen and reads
 * its clave back from the visitantes row. It then opens that visit in the log, sets real entry and
 * exit times through the time picker and saves a photo. Finally it checks that the row holds both
 * times and a photo with each side halved. The second test opens the hours screen directly with
 * clave 9999 and expects every save to be reported as failed.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Visitor log: the list, real entry and exit times, the visitor's photo. */
@RunWith(PlannerTestRunner.class)
public class VisitantesRegistroTest {


    @Test
    public void registraHorasYFotoDelVisitante() throws Exception {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnVisitantes");
        user.type("etComment", "Visita a gerencia");
        user.tap("btnGuardar");
        user.back();
        // The clave is read from the row whose comment is the text typed just above. The comment
        // text is also what the log entry is tapped by later, so it ties the list entry to this
        // row.
        String clave = Registros.fila("visitantes", "comentario", "Visita a gerencia").get("clave");

        user.tap("btnVisitantesRegistro");
        // The log entry is tapped by its shown text, the comment saved above, and that opens the
        // hours screen for that visit.
        user.tap("Visita a gerencia");
        assertEquals(VisitantesRegistroHoras.class, user.current().getClass());
        assertEquals(clave, texto(user, "tvClave"));
        hora(user, "btnHoraEntradaReal", 9, 5);
        hora(user, "btnHoraSalidaReal", 17, 30);
        // Only the entry time is read back from the button. Hour 9 and minute 5 come out
        // zero-padded with seconds, as 09:05:00.
        assertEquals("09:05:00", texto(user, "btnHoraEntradaReal"));
        assertTrue(ShadowToast.showedToast("Registro Hora de Entrada") && ShadowToast.showedToast("Registro Hora de Salida"));

        user.tap("btnCamara");
        // The 600x800 image is handed over before btn_showcamera is tapped. The stored photo is
        // later expected at 300x400, half of each side.
        Dispositivos.foto(Registros.jpeg(600, 800));
        user.tap("btn_showcamera");
        user.tap("imv_save");
        assertTrue(ShadowToast.showedToast("Registro de foto exitoso"));
        // Saving the photo leaves the hours screen open with the same clave, so later saves still
        // belong to this visit.
        assertEquals(VisitantesRegistroHoras.class, user.current().getClass());
        assertEquals(clave, texto(user, "tvClave"));

        Map<String, String> visita = Registros.fila("visitantes", "clave", clave);
        assertEquals("09:05:00", visita.get("hora_entrada_real"));
        assertEquals("17:30:00", visita.get("hora_salida_real"));
        // A 600x800 image in gives 300x400 stored, so each side is halved.
        assertEquals("300x400", Registros.tamano(visita.get("foto")));

        user.back();
        assertEquals(VisitantesRegistro.class, user.current().getClass());
        // find serves as the check that the log list now shows the exit time 17:30:00.
        user.find("17:30:00");
    }

    @Test
    public void horasYFotoDeUnaClaveQueElServidorNoTieneSeReportanFallidas() throws Exception {
        User user = new User();
        // The clave extra is put on the intent, so the list is skipped and the hours screen starts
        // with clave 9999.
        user.start(new Intent(RuntimeEnvironment.getApplication(), VisitantesRegistroHoras.class).putExtra("clave", "9999"));
        hora(user, "btnHoraEntradaReal", 9, 5);
        hora(user, "btnHoraSalidaReal", 17, 30);
        assertTrue(ShadowToast.showedToast("Registro Hora de Entrada fallido") && ShadowToast.showedToast("Registro Hora de Salida fallido"));
        // ShadowToast.showedToast matches the whole text, and each failure message only extends
        // the success one. That is why the absence of the plain success toasts is checked as well.
        assertFalse(ShadowToast.showedToast("Registro Hora de Entrada") || ShadowToast.showedToast("Registro Hora de Salida"));
        user.tap("btnCamara");
        Dispositivos.foto(Registros.jpeg(400, 300));
        user.tap("btn_showcamera");
        user.tap("imv_save");
        assertTrue(ShadowToast.showedToast("Registro de foto fallido"));
        // The failed saves leave the shown clave unchanged.
        assertEquals("9999", texto(user, "tvClave"));
    }

    private static String texto(User user, String id) {
        // The view is cast to TextView, so the id must name a TextView or a subclass such as
        // Button; texto is also used on btnHoraEntradaReal.
        return ((TextView) user.find(id)).getText().toString();
    }

    /** Opens the time picker with this button, sets the time and accepts it. */
    private static void hora(User user, String boton, int horas, int minutos) {
        user.tap(boton);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(horas, minutos);
        user.tap("OK");
    }
}
