package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Record an incident: type, employee, client and location pickers, photo, comment, upload. */
@RunWith(PlannerTestRunner.class)
public class InfraccionesTest {


    @Test
    public void registraEventoDelEmpleadoEnLaUbicacionElegidaConFoto() throws Exception {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnInfracciones");
        user.tap("btnEditIdUsuario");
        user.type("etPageId", "101");
        user.tap("btnIdent");
        // A known number is confirmed by a toast and opens the client list.
        assertTrue(ShadowToast.showedToast("NSS existente"));
        assertEquals(EventosClientesListMatriz.class, user.current().getClass());
        user.tap("BANCO CENTRAL");
        assertEquals(EventosUbicacionesListMatriz.class, user.current().getClass());
        user.tap("BANCO CENTRAL BOVEDA");
        assertEquals(InfraccionesActivity.class, user.current().getClass());
        // The header joins the chosen client and location with " - ".
        assertEquals("BANCO CENTRAL - BANCO CENTRAL BOVEDA", ((TextView) user.find("tvIdUsuario")).getText().toString());

        user.pick("spinner1", "PERSONA SOSPECHOSA");
        user.tap("btnCamara");
        Dispositivos.foto(Registros.jpeg(480, 640));
        user.tap("btn_showcamera");
        user.back();
        user.type("etComment", "Puerta forzada");
        user.tap("btnGuardar");

        assertTrue(ShadowToast.showedToast("Registro evento exitoso"));
        Map<String, String> evento = Registros.fila("eventos", "comentario", "Puerta forzada");
        // PERSONA SOSPECHOSA is stored as type 3, and BANCO CENTRAL BOVEDA as location 4.
        assertEquals("3", evento.get("tipo"));
        assertEquals("101", evento.get("idUsuario"));
        assertEquals("4", evento.get("idUbicacion"));
        // The stored photo is the shot scaled by 0.625 on both sides: 480 becomes 300 and 640
        // becomes 400.
        assertEquals("300x400", Registros.tamano(evento.get("foto")));
    }

    @Test
    public void sinFotoNiEmpleadoSubeElEventoSinImagen() {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnInfracciones");
        assertEquals("Sin cliente - Sin ubicación", ((TextView) user.find("tvIdUsuario")).getText().toString());
        user.tap("btnGuardar");

        assertTrue(ShadowToast.showedToast("Registro evento exitoso"));
        Map<String, String> evento = Registros.ultima("eventos");
        // With nothing chosen, the upload carries type 1, "Sin comentario", employee 1, location 0
        // and an empty photo field.
        assertEquals("1", evento.get("tipo"));
        assertEquals("Sin comentario", evento.get("comentario"));
        assertEquals("1", evento.get("idUsuario"));
        assertEquals("0", evento.get("idUbicacion"));
        assertEquals("", evento.get("foto"));
    }

    @Test
    public void elEmpleadoVacioNoNumericoODesconocidoNoSigue() {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnInfracciones");
        user.tap("btnEditIdUsuario");
        user.tap("btnIdent");
        assertTrue(ShadowToast.showedToast("El número de página no puede ir vacío"));
        user.type("etPageId", "10a");
        user.tap("btnIdent");
        assertTrue(ShadowToast.showedToast("El número de página solo puede llevar dígitos"));
        user.type("etPageId", "999");
        user.tap("btnIdent");
        assertTrue(user.screen().contains("No existe ese No. de empleado"));
        // An unknown number leaves the user on the matrix screen.
        assertEquals(EventosUbicacionMatrizActivity.class, user.current().getClass());
    }

    @Test
    public void unaBusquedaCanceladaOSinPantallaNoSigue() {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnInfracciones");
        user.tap("btnEditIdUsuario");
        // the user cancels the search and edits the number before the reply comes
        user.type("etPageId", "101");
        // performClick starts the lookup without settling, so the reply is still pending when the
        // dialog is cancelled.
        user.find("btnIdent").performClick();
        ShadowDialog.getLatestDialog().cancel();
        user.type("etPageId", "102");
        assertEquals(EventosUbicacionMatrizActivity.class, user.current().getClass());
        // No usuarioMatriz in the preferences means the late reply was not acted on.
        assertNull(UsuarioSupervisor.prefs().getString("usuarioMatriz", null));

        // the screen's fragment is gone before the reply comes
        user.find("btnIdent").performClick();
        FragmentManager fm = ((FragmentActivity) user.current()).getSupportFragmentManager();
        // commitNow removes the fragment tagged "empleado" at once, before settle delivers the
        // reply.
        fm.beginTransaction().remove(fm.findFragmentByTag("empleado")).commitNow();
        user.settle();
        assertEquals(EventosUbicacionMatrizActivity.class, user.current().getClass());
        assertNull(UsuarioSupervisor.prefs().getString("usuarioMatriz", null));
    }
}
