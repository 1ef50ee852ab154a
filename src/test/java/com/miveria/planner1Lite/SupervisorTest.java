/*
 * Walks the supervisor's screens as UsuarioSupervisor against the server User starts. It covers
 * sign-in with good, empty and wrong credentials, picking client and location directly and through
 * the employee matrix flow, and the configuration screens. Each test taps and types on views found
 * by id or text. It then checks the current activity, the values saved in the PREFERENCES shared
 * preferences, and server rows read through Registros.filas. Dispositivos sets connectivity,
 * location permission and the GPS fix before the screens that need them. Its listener list shows
 * whether a closed screen still listens to the GPS.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The supervisor's sign-in and the screens of the supervisor's menu, against the server stand-in. */
@RunWith(PlannerTestRunner.class)
public class SupervisorTest {

    /**
     * A new user per test; its constructor records the toast count, so screen() reports only
     * toasts shown during this test.
     */
    private final UsuarioSupervisor u = new UsuarioSupervisor();

    @Test
    public void supervisorEntraASuMenuYElRegistroSeAbre() {
        u.start(MainActivity.class);
        u.tap("btnSupervisor");
        // Registration opens from the supervisor's sign-in screen; back finishes it, and follow
        // resumes the sign-in screen before the fields are typed.
        u.tap("registrar");
        assertEquals(SignUpActivity.class, u.current().getClass());
        u.back();

        u.type("etUserName", "supervisor");
        u.type("etPass", "super123");
        u.tap("btnSingIn");
        assertEquals(SupervisorActivity.class, u.current().getClass());
    }

    @Test
    public void entradaRechazadaSinDatosOConPasswordMalaYElGuardiaVaALaPantallaPrincipal() {
        u.start(MainActivity.class);
        u.tap("btnSupervisor");
        // Empty fields are refused with the same message as a wrong password.
        u.tap("btnSingIn");
        assertTrue(u.screen().contains("Error: Nombre de usuario o password incorrectos"));

        u.type("etUserName", "supervisor");
        u.type("etPass", "otra");
        u.tap("btnSingIn");
        assertTrue(u.screen().contains("Error: Nombre de usuario o password incorrectos"));

        // A valid guard (logstatus 1) is let in, to the main screen, not to the supervisor's menu.
        u.type("etUserName", "guardia");
        u.type("etPass", "guardia123");
        u.tap("btnSingIn");
        assertFalse(u.screen().contains("Error: Nombre de usuario o password incorrectos"));
        assertEquals(MainActivity.class, u.current().getClass());
    }

    @Test
    public void clienteYUbicacionSeGuardanYLaUbicacionElegidaRecibeLaPosicionGps() {
        // A Wi-Fi-only tablet.
        Dispositivos.soloWifi();
        // Permission and fix are set before entering, so the location list gets a position as soon
        // as it starts listening.
        Dispositivos.permisoUbicacion();
        Dispositivos.ubicacion(19.36001, -99.18001);
        u.entraSupervisor();
        u.tap("btnCliente");
        String clientes = u.screen();
        // The client list first loads unfiltered, so both seeded names must appear.
        assertTrue(clientes.contains("PLAZA NORTE") && clientes.contains("HOSPITAL SAN JOSE"));

        // A lower-case word finds an upper-case name, so the filter ignores case.
        u.type("inputSearch", "banco");
        clientes = u.screen();
        assertTrue(clientes.contains("BANCO CENTRAL"));
        assertFalse(clientes.contains("PLAZA NORTE"));

        u.tap("BANCO CENTRAL");
        assertEquals(UbicacionesList.class, u.current().getClass());
        // Tapping a client saves its id and name before the location list opens.
        assertEquals("2", UsuarioSupervisor.prefs().getString("idCliente", null));
        assertEquals("BANCO CENTRAL", UsuarioSupervisor.prefs().getString("nomCliente", null));
        String ubicaciones = u.screen();
        assertTrue(ubicaciones.contains("BANCO CENTRAL SUCURSAL REFORMA") && ubicaciones.contains("BANCO CENTRAL BOVEDA"));
        assertFalse(ubicaciones.contains("PLAZA NORTE ACCESO PRINCIPAL"));
        // Opening the list sends no fix: the default location 1 keeps its place.
        assertEquals(1, Registros.filas("ubicaciones", "id", "1", "latitud", "19.432608", "longitud", "-99.133209").size());

        // While the next search runs the list view shows no rows, in step with its emptied list.
        assertEquals(0, u.rowsWhileSearching("boveda"));
        // Choosing a location writes the current fix onto that server location, here 19.36001 and
        // -99.18001 on location 4, and returns to the menu.
        u.tap("BANCO CENTRAL BOVEDA");
        assertEquals(SupervisorActivity.class, u.current().getClass());
        assertEquals("4", UsuarioSupervisor.prefs().getString("idUbicacion", null));
        assertEquals("BANCO CENTRAL BOVEDA", UsuarioSupervisor.prefs().getString("nomUbicacion", null));
        assertEquals(1, Registros.filas("ubicaciones", "id", "4", "latitud", "19.36001", "longitud", "-99.18001").size());
        // The closed list no longer listens to the GPS.
        assertTrue(Dispositivos.escuchasDeUbicacion().isEmpty());
    }

    @Test
    public void empleadoMatrizSeRegistraEnLaUbicacionElegida() {
        Dispositivos.permisoUbicacion();
        Dispositivos.ubicacion(25.68661, -100.31611);
        u.entraSupervisor();
        u.tap("btnClienteMatriz");
        assertEquals(UbicacionMatrizActivity.class, u.current().getClass());
        // The matrix path asks for an employee id first and stores it as usuarioMatriz, then goes
        // through its own client and location lists.
        u.type("etPageId", "104");
        u.tap("btnIdent");
        assertEquals(ClientesListMatriz.class, u.current().getClass());
        assertEquals("104", UsuarioSupervisor.prefs().getString("usuarioMatriz", null));
        u.tap("HOSPITAL SAN JOSE");
        assertEquals(UbicacionesListMatriz.class, u.current().getClass());
        // Picking the client alone writes no assignment for 104.
        assertTrue(Registros.filas("asignaciones", "id", "104").isEmpty());

        assertEquals(0, u.rowsWhileSearching("urgencias"));
        u.tap("HOSPITAL SAN JOSE URGENCIAS");
        assertEquals(SupervisorActivity.class, u.current().getClass());
        assertEquals("5", UsuarioSupervisor.prefs().getString("idUbicacion", null));
        // The assignment joins the employee typed, client 3 and location 5 chosen.
        assertEquals(1, Registros.filas("asignaciones", "id", "104", "idCliente", "3", "idUbicacion", "5").size());
        assertTrue(Dispositivos.escuchasDeUbicacion().isEmpty());
    }

    @Test
    public void configuracionDelSupervisor() {
        u.entraSupervisor();

        // Emergency contacts
        u.tap("btnConfigEmergencia");
        // The emergency screen opens showing the saved contacts.
        assertTrue(u.screen().contains("contacto@empresa.example"));
        u.type("etCorreos", "central@seguridad.example");
        u.type("etTelefonos", "5551234567");
        u.tap("btnGuardarConfig");
        assertEquals(SupervisorActivity.class, u.current().getClass());
        assertEquals("central@seguridad.example", UsuarioSupervisor.prefs().getString("correosEmergencia", null));
        assertEquals("5551234567", UsuarioSupervisor.prefs().getString("telefonosEmergencia", null));

        // Time window and offline mode
        u.tap("btnConfigHoras");
        u.tap("btnHoraIni");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        u.tap("OK");
        assertEquals("7", UsuarioSupervisor.prefs().getString("horaInicial", null));
        assertEquals("30", UsuarioSupervisor.prefs().getString("minutoInicial", null));
        // tap toggles the switch; saving stores offline mode as "1".
        u.tap("switchSinConexion");
        u.tap("btnGuardarConfig");
        assertEquals(SupervisorActivity.class, u.current().getClass());
        assertEquals("1", UsuarioSupervisor.prefs().getString("modoSC", null));

        // Demo location list
        u.tap("btnUbicaciones");
        // Choosing a demo entry returns to the menu; what it stores is not checked.
        u.tap("3. Librería Beta");
        assertEquals(SupervisorActivity.class, u.current().getClass());

        // GPS fence: on, with its range in metres stored in km
        u.tap("switch1");
        assertEquals("1", UsuarioSupervisor.prefs().getString("switchCercoGPS", null));
        // Turning the fence on opens a dialog with a text field. 250 metres typed there is saved
        // as 250 / 1000 = "0.25" km.
        u.campoDelDialogo().setText("250");
        u.tap("Guardar");
        assertEquals("0.25", UsuarioSupervisor.prefs().getString("distanciaCercoGPS", null));
        // Tapping the switch again turns the fence off and stores "0".
        u.tap("switch1");
        assertEquals("0", UsuarioSupervisor.prefs().getString("switchCercoGPS", null));

        // The start-of-operation button returns to the launcher screen.
        u.tap("btnInicioOperación");
        assertEquals(MainActivity.class, u.current().getClass());
    }
}
