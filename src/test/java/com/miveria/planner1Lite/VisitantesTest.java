/*
 * Robolectric tests of the visitor registration screen opened from the main screen. The visitor
 * type is picked from spinner1, a photo and a comment are optional, and btnGuardar uploads the
 * visit. Each test checks the toasts and, through Registros, the visitantes row that results. The
 * spinner label ends up as a numeric tipo in the row: CLIENTE gives 2 and PERSONAL EXTERNO gives
 * 3. Other tests point the type URL at an unreachable address, and walk the sub-screens with their
 * back and logout menu items.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Register a visitor: type from the server, optional photo, comment, upload; its sub-screens. */
@RunWith(PlannerTestRunner.class)
public class VisitantesTest {


    @Test
    public void registraVisitanteConFoto() throws Exception {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnVisitantes");
        user.pick("spinner1", "CLIENTE");
        user.tap("btnCamara");
        // The 800x600 image is handed over before btn_showcamera. Back then returns to the form,
        // and the stored photo is checked at 400x300, half of each side.
        Dispositivos.foto(Registros.jpeg(800, 600));
        user.tap("btn_showcamera");
        user.back();
        user.type("etComment", "Visita con foto");
        user.tap("btnGuardar");

        assertTrue(ShadowToast.showedToast("Registro visita exitoso"));
        // Once a photo has been taken, the missing-photo warning must not appear.
        assertFalse(ShadowToast.showedToast("No se ha tomado registro de foto."));
        Map<String, String> visita = Registros.fila("visitantes", "comentario", "Visita con foto");
        assertEquals("2", visita.get("tipo"));
        assertEquals("400x300", Registros.tamano(visita.get("foto")));
    }

    @Test
    public void sinFotoNiComentarioSubeElRegistroSinImagen() {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnVisitantes");
        user.pick("spinner1", "PERSONAL EXTERNO");
        user.tap("btnGuardar");

        // Without a photo the warning is shown, but the upload still goes ahead and succeeds.
        assertTrue(ShadowToast.showedToast("No se ha tomado registro de foto."));
        assertTrue(ShadowToast.showedToast("Registro visita exitoso"));
        // No comment was typed, so the row cannot be looked up by comment and the latest
        // visitantes row is used instead.
        Map<String, String> visita = Registros.ultima("visitantes");
        assertEquals("3", visita.get("tipo"));
        // An empty comment is stored as Sin comentario, and a missing photo as an empty string.
        assertEquals("Sin comentario", visita.get("comentario"));
        assertEquals("", visita.get("foto"));
    }

    @Test
    public void sinServidorNoHayTiposYVuelveAlInicio() {
        User user = new User();
        String url = VisitantesActivity.URL_TIPO_VISITANTE;
        // Nothing is expected to listen on port 1 of the loopback address, so loading the visitor
        // types fails. The static URL is restored in finally because other tests read the same
        // field.
        VisitantesActivity.URL_TIPO_VISITANTE = "http://127.0.0.1:1/app/appplanner1/buscaTipoVisitante.php";
        try {
            user.start(MainActivity.class);
            user.tap("btnVisitantes");
            assertTrue(ShadowToast.showedToast("Se necesita una conexión activa a Internet."));
            // A failed type load sends the user back, so the current activity is MainActivity
            // again.
            assertEquals(MainActivity.class, user.current().getClass());
        } finally {
            VisitantesActivity.URL_TIPO_VISITANTE = url;
        }
    }

    @Test
    public void subpantallasVuelvenAVisitantesYAlInicio() {
        User user = new User();
        user.start(MainActivity.class);
        user.tap("btnTipoVisitante");
        // Each Listo button lands on VisitantesActivity, and back is pressed before the next
        // sub-screen button is tapped.
        user.tap("btnListoTipoVisitante");
        assertEquals(VisitantesActivity.class, user.current().getClass());
        user.back();
        user.tap("btnAreaVisita");
        user.tap("btnListoAreaVisita");
        assertEquals(VisitantesActivity.class, user.current().getClass());
        user.back();
        user.tap("btnRegistroComputo");
        // The computer-register screen is left through its back menu item rather than a Listo
        // button. Logout from VisitantesActivity then ends on MainActivity.
        user.menu("back");
        assertEquals(VisitantesActivity.class, user.current().getClass());
        user.menu("logout");
        assertEquals(MainActivity.class, user.current().getClass());
    }
}
