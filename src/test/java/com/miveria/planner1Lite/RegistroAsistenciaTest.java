/*
 * Drives the attendance screens as a user would, through User, then checks the rows the app queued
 * locally with Anfitrion.pendientes. For photos it also checks the rows and images that
 * User.server() holds. Every test starts from the same location that setUp saves in the app's
 * preferences. Each queued row is checked with assertFila, which fixes the employee number, the
 * status (1 from the entry tab or button, 2 from the exit one) and the shape of date and time.
 * Tests that change a static URL put it back themselves.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.miveria.planner1Lite.fragment.ListaIdentificationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Clocking in and out by employee number, from the location's list with a photo, by QR
 * code with a photo, and by barcode alias; each record lands in the local table pAsistencia.
 */
@RunWith(PlannerTestRunner.class)
public class RegistroAsistenciaTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own User and no
     * screen state carries over through it.
     */
    private final User user = new User();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the location is stored before any test starts an
        // activity.
        app.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("idUbicacion", "1")
                .putString("nomUbicacion", "PLAZA NORTE ACCESO PRINCIPAL").commit();
        Dispositivos.sonidos();
    }

    @Test
    public void numeroDeEmpleadoEntradaSalidaYDesconocidoRechazado() {
        user.start(FingerActivity.class);
        user.type("etPageId", "101");
        user.tap("btnIdent");
        assertTrue(user.screen().contains("Entrada Exitosa."));
        user.tap("Aceptar");

        // An unknown number shows the error and, as the row count below proves, queues nothing.
        user.type("etPageId", "999");
        user.tap("btnIdent");
        assertTrue(user.screen().contains("No existe ese No. de Empleado."));
        user.tap("Aceptar");

        // Switching to the exit tab is what makes the next identification a status 2 row.
        Anfitrion.pestana(user.current(), "salida");
        user.type("etPageId", "102");
        user.tap("btnIdent");
        assertTrue(user.screen().contains("Salida Exitosa."));

        // Rows come back in insertion order: the entry for 101, then the exit for 102, with
        // nothing from the rejected 999.
        List<Map<String, String>> filas = Anfitrion.pendientes();
        assertEquals(filas.toString(), 2, filas.size());
        assertFila(filas.get(0), "101", "1");
        assertFila(filas.get(1), "102", "2");
    }

    @Test
    public void listaDeLaUbicacionConFoto() throws Exception {
        user.start(AsistenciaActivity.class);
        user.tap("JUAN PEREZ LOPEZ");
        assertTrue(user.screen().contains("Entrada Exitosa"));
        Map<String, String> fila = Anfitrion.pendientes().get(0);
        assertFila(fila, "101", "1");

        user.tap("Foto");
        assertEquals(CamaraAsistenciaActivity.class, user.current().getClass());
        // an empty shot is no photo: saving it sends nothing and stays on the camera
        user.tap("btn_showcamera");
        user.tap("imv_save");
        assertEquals(CamaraAsistenciaActivity.class, user.current().getClass());
        // From here on the camera returns this 640x480 JPEG; before saving, the path kept in
        // preferences must point at a non-empty file.
        Dispositivos.foto(Registros.jpeg(640, 480));
        user.tap("btn_showcamera");
        assertEquals(View.VISIBLE, user.find("imv_save").getVisibility());
        String ruta = app.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("rutaFotoAsistencia", null);
        assertTrue(new File(ruta).length() > 0);

        user.tap("imv_save");
        assertEquals(AsistenciaActivity.class, user.current().getClass());
        assertTrue(user.screen().contains("Registro de asistencia con foto exitoso"));
        // The upload is scaled: 640x480 arrives as 400x300, both sides divided by 1.6, so the
        // aspect ratio is kept.
        byte[] imagen = User.server().image(conFoto(fila).get("foto"));
        Bitmap subida = BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
        assertEquals(400, subida.getWidth());
        assertEquals(300, subida.getHeight());
    }

    @Test
    public void listaEnTabletaSoloWifiBuscaYEligeUnaFila() {
        // Called before start, so the screen is built with it already in effect.
        Dispositivos.soloWifi();
        user.start(AsistenciaActivity.class);
        // While the next search runs the list view shows no rows, in step with its emptied list.
        assertEquals(0, user.rowsWhileSearching("juan"));
        user.tap("JUAN PEREZ LOPEZ");
        assertTrue(user.screen().contains("Entrada Exitosa"));
        user.tap("Entendido");

        Anfitrion.pestana(user.current(), "salida");
        // settle() lets the tab change finish, so the count below is taken on the exit tab's
        // search.
        user.settle();
        assertEquals(0, user.rowsWhileSearching("juan"));
        user.tap("JUAN PEREZ LOPEZ");
        assertTrue(user.screen().contains("Salida Exitosa"));
        List<Map<String, String>> filas = Anfitrion.pendientes();
        assertFila(filas.get(0), "101", "1");
        // The same employee now has an entry row and then an exit row.
        assertFila(filas.get(1), "101", "2");
    }

    @Test
    public void listaSinRespuestaDelServidorYPestanasQueSueltanElGps() {
        user.start(AsistenciaActivity.class);
        Anfitrion.pestana(user.current(), "salida");
        user.settle();
        // With the exit tab shown, exactly one location listener is registered.
        assertEquals(1, Dispositivos.escuchasDeUbicacion().size());

        // The field is read first so it can be restored, and it is put back before the assertion
        // so that a failing check does not leave the broken URL for later tests.
        String url = ReflectionHelpers.getStaticField(ListaIdentificationFragment.class, "URL_USUARIOS");
        // A URL whose connection fails, so the entry tab's request ends in the connection-error
        // toast.
        ReflectionHelpers.setStaticField(ListaIdentificationFragment.class, "URL_USUARIOS", "http://127.0.0.1:1/");
        Anfitrion.pestana(user.current(), "entrada");
        user.settle();
        ReflectionHelpers.setStaticField(ListaIdentificationFragment.class, "URL_USUARIOS", url);
        assertTrue(user.screen().contains("toast: Error de conexión"));
        // Still one listener after the tab change, so switching tabs does not leave the old tab's
        // listener behind.
        assertEquals(1, Dispositivos.escuchasDeUbicacion().size());
    }

    @Test
    public void codigoQrConFoto() throws Exception {
        user.start(QrActivity.class);
        // The exit button opens the scanner, and the scanned value is employee 103.
        user.tap("btn_salida");
        assertEquals(CaptureActivity.class, user.current().getClass());
        Dispositivos.qr("103");
        user.settle();

        assertEquals(CaptureResultActivity.class, user.current().getClass());
        String pantalla = user.screen();
        // The result screen must show the decoded text, status 2 from the exit button, the code
        // format and the outcome.
        assertTrue(pantalla, pantalla.contains("Resultado :103") && pantalla.contains("Estatus : 2")
                && pantalla.contains("QR_CODE") && pantalla.contains("Exitoso."));
        Map<String, String> fila = Anfitrion.pendientes().get(0);
        assertFila(fila, "103", "2");

        user.tap("Foto");
        assertEquals(CamaraAsistenciaQrActivity.class, user.current().getClass());
        // A portrait picture this time, 480x640.
        Dispositivos.foto(Registros.jpeg(480, 640));
        user.tap("btn_showcamera");
        user.tap("imv_save");
        assertEquals(QrActivity.class, user.current().getClass());
        assertTrue(user.screen().contains("Registro de asistencia con foto exitoso"));
        // Called only for its check: it throws when the server holds no photo row matching the
        // local record.
        conFoto(fila);
    }

    @Test
    public void codigoQrNoSeRegistraOtraVezAlRecrearLaPantalla() {
        user.start(QrActivity.class);
        user.tap("btn_entrada");
        Dispositivos.qr("104");
        user.settle();
        // Recreating the activity must not send the scanned code again: the result is still shown
        // and only one row is queued.
        user.current().recreate();
        user.settle();
        assertTrue(user.screen().contains("Resultado :104"));
        assertEquals(1, Anfitrion.pendientes().size());
    }

    @Test
    public void aliasDeCodigoDeBarras() {
        user.start(CodigoBarrasActivity.class);
        // a code typed over more than one tick is looked up whole
        user.type("etPageId", "JP1");
        user.waitFor(Duration.ofMillis(500));
        user.type("etPageId", "JP101");
        user.waitFor(Duration.ofSeconds(1));
        String pantalla = user.screen();
        // The alias JP101 resolves to employee 101, as the first queued row shows, and the partial
        // JP1 was never reported as unknown.
        assertTrue(pantalla, pantalla.contains("Codigo registrado: JP101") && !pantalla.contains("Codigo no registrado"));

        // An unknown alias queues nothing, so only two rows are counted below.
        user.type("etPageId", "NOEXISTE");
        user.waitFor(Duration.ofSeconds(1));
        assertTrue(user.screen().contains("Codigo no registrado: NOEXISTE"));

        Anfitrion.pestana(user.current(), "salida");
        user.type("etPageId", "CDV103");
        user.waitFor(Duration.ofSeconds(1));
        assertTrue(user.screen().contains("Codigo registrado: CDV103"));

        List<Map<String, String>> filas = Anfitrion.pendientes();
        assertEquals(filas.toString(), 2, filas.size());
        assertFila(filas.get(0), "101", "1");
        assertFila(filas.get(1), "103", "2");
        // the sounds leave the device's ringtone as it was, and leaving the screen ends the polling
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        user.back();
        user.waitFor(Duration.ofSeconds(1));
        // Duration.ZERO means the main looper has nothing left scheduled, so no repeating task
        // outlives the screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Date and time accept one or two digits per part, so unpadded values pass; the whole row is
     * printed on any failure.
     */
    private static void assertFila(Map<String, String> fila, String usuario, String estatus) {
        assertEquals(fila.toString(), usuario, fila.get("id_usuario"));
        assertEquals(fila.toString(), estatus, fila.get("status_asistencia"));
        assertTrue(fila.toString(), fila.get("fecha_huella").matches("\\d{4}-\\d{1,2}-\\d{1,2}")
                && fila.get("hora_huella").matches("\\d{1,2}:\\d{1,2}:\\d{1,2}"));
    }

    /** The server's attendance with a photo for this local record (same employee, status, date and time). */
    private static Map<String, String> conFoto(Map<String, String> local) {
        // All four fields must match, so entries and exits of the same employee at other times are
        // not confused; when several rows match, the first with a non-empty foto key wins.
        for (Map<String, String> fila : Registros.filas("asistencias", "idUsuario", local.get("id_usuario"),
                "status", local.get("status_asistencia"), "fecha", local.get("fecha_huella"), "tiempo", local.get("hora_huella"))) {
            if (!fila.get("foto").isEmpty()) {
                return fila;
            }
        }
        // The message lists the whole table, to show what was uploaded instead.
        throw new AssertionError("no photo for " + local + " in " + User.server().rows("asistencias"));
    }

}
