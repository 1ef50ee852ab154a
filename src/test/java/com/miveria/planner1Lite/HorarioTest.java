package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The supervisor's schedule: employee, hours, shift, days, uploaded to the server stand-in. */
@RunWith(PlannerTestRunner.class)
public class HorarioTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets a fresh supervisor.
     */
    private final UsuarioSupervisor u = new UsuarioSupervisor();

    @Test
    public void horarioDelEmpleadoSeSubeAlServidor() {
        // The permission and a position are set before entering, ahead of any screen that reads
        // them.
        Dispositivos.permisoUbicacion();
        Dispositivos.ubicacion(19.432608, -99.133209);
        u.entraSupervisor();
        u.tap("btnCliente");
        u.tap("PLAZA NORTE");
        u.tap("PLAZA NORTE ACCESO PRINCIPAL");

        u.tap("btnAsignHorario");
        u.type("etPageId", "103");
        u.tap("btnIdent");
        assertEquals(HorasActivity.class, u.current().getClass());
        u.type("etHoraEntrada", "06:30");
        u.type("etHoraSalida", "18:30");
        u.tap("btnSiguiente");
        assertEquals(TurnosActivity.class, u.current().getClass());
        // The 24 x 24 shift is stored as turno 4, as the row check below shows.
        u.pick("spinner1", "24 x 24");
        assertTrue(u.screen().contains("Turno: 24 x 24"));
        u.tap("btnSubmit");
        assertEquals(DiasActivity.class, u.current().getClass());
        // Checked days are stored by their number (martes as 2, sabado as 6), and unchecked days
        // as 0.
        u.tap("checkbox_martes");
        u.tap("checkbox_sabado");
        u.tap("btnSubmit");

        assertEquals(SupervisorActivity.class, u.current().getClass());
        assertTrue(u.screen().contains("Horario cargado con éxito"));
        // Exactly one row must match every field, so a duplicate upload would also fail here.
        assertEquals(1, Registros.filas("horarios", "idUsuario", "103", "idCliente", "1", "idUbicacion", "1",
                "lunes", "0", "martes", "2", "miercoles", "0", "jueves", "0", "viernes", "0", "sabado", "6",
                "domingo", "0", "hEntrada", "06:30", "hSalida", "18:30", "turno", "4").size());
    }

    @Test
    public void sinServidorElHorarioNoSeDaPorCargado() {
        String url = DiasActivity.URL_INSERTA_HORARIO;
        // Port 1 on loopback, where nothing is expected to listen, makes the upload fail.
        DiasActivity.URL_INSERTA_HORARIO = "http://127.0.0.1:1/app/appplanner1/insertar_horario.php";
        try {
            u.start(DiasActivity.class);
            u.tap("checkbox_lunes");
            u.tap("btnSubmit");
            String pantalla = u.screen();
            assertTrue(pantalla, pantalla.contains("No se pudo cargar el horario") && !pantalla.contains("Horario cargado con éxito"));
            // On failure the wizard stays on the days screen instead of returning to the
            // supervisor.
            assertEquals(DiasActivity.class, u.current().getClass());
        } finally {
            DiasActivity.URL_INSERTA_HORARIO = url;
        }
    }

    @Test
    public void numeroDeEmpleadoVacioNoNumericoODesconocidoYHorasVacias() {
        u.entraSupervisor();
        u.tap("btnAsignHorario");
        u.tap("btnIdent");
        assertTrue(u.screen().contains("El número de página no puede ir vacío"));
        u.type("etPageId", "10a");
        u.tap("btnIdent");
        assertTrue(u.screen().contains("El número de página solo puede llevar dígitos"));
        u.type("etPageId", "999");
        u.tap("btnIdent");
        assertTrue(u.screen().contains("No existe ese NSS de empleado"));
        // Dismissing the unknown-employee dialog keeps the employee screen open.
        u.tap("Aceptar");
        assertEquals(HorarioActivity.class, u.current().getClass());

        u.type("etPageId", "101");
        u.tap("btnIdent");
        // Only the entry hour is filled in, so the missing exit hour must block Next.
        u.type("etHoraEntrada", "07:00");
        u.tap("btnSiguiente");
        assertTrue(u.screen().contains("Captura la hora de entrada y la de salida"));
        assertEquals(HorasActivity.class, u.current().getClass());
    }
}
