/*
 * Walks the attendance report from the main screen: the location list, the choice of period and
 * the per-location list, checking searches and the connection-error path. The first test seeds one
 * local attendance record for now, in the same unpadded date and time form the app's rows use. The
 * second test breaks the two public URL fields one at a time and puts them back at its end.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.miveria.planner1Lite.db.Ve360DB;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

/** The attendance report lists the locations and, for one of them, who clocked in or out there. */
@RunWith(PlannerTestRunner.class)
public class ReporteAsistenciasTest {

    private final User user = new User();

    @Test
    public void ubicacionYLuegoQuienRegistroAsistenciaAhi() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence + 1; nothing is zero-padded, matching what assertFila
        // accepts.
        String fecha = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        String hora = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
        // The insert is expected to report one row.
        assertEquals(1, (int) Ve360DB.insertar_asistencia_sin("103", "2", "4", hora, fecha, "2", "0", "0"));

        user.start(MainActivity.class);
        user.tap("btnReporteAsistencias");
        // While the next search runs the list view shows no rows, in step with its emptied list,
        // here and in the report.
        assertEquals(0, user.rowsWhileSearching("boveda"));
        user.tap("BANCO CENTRAL BOVEDA");
        user.tap("48 horas");

        assertEquals(ListaAsistenciasUbicacion.class, user.current().getClass());
        // Choosing 48 horas must pass "1" in the horas extra.
        assertEquals("1", user.current().getIntent().getStringExtra("horas"));
        String lista = user.screen();
        assertTrue(lista, lista.contains("name: CARLOS DIAZ VEGA") && lista.contains("status_asistencia: SALIDA"));

        assertEquals(0, user.rowsWhileSearching("carlos"));
        user.tap("CARLOS DIAZ VEGA");
        assertTrue(user.screen().contains("toast: text_toast: CARLOS DIAZ VEGA"));

        // A name with no match leaves the filtered adapter empty.
        user.type("inputSearch", "maria");
        assertEquals(0, ((ListView) user.find("listView")).getAdapter().getCount());
    }

    @Test
    public void tabletaSoloWifiYServidorSinRespuesta() {
        Dispositivos.soloWifi();
        String ubicaciones = UbicacionesAsistenciaList.URL_UBICACIONES_ASISTENCIA;
        String asistencias = ListaAsistenciasUbicacion.URL_ASISTENCIAS_UBICACION;
        // Only the per-location URL is broken at first, so the location list still loads and the
        // failure shows after a period is chosen.
        ListaAsistenciasUbicacion.URL_ASISTENCIAS_UBICACION = "http://127.0.0.1:1/";
        user.start(MainActivity.class);
        user.tap("btnReporteAsistencias");
        user.tap("BANCO CENTRAL BOVEDA");
        user.tap("24 horas");
        assertEquals(ListaAsistenciasUbicacion.class, user.current().getClass());
        assertTrue(user.screen().contains("toast: Error de conexión"));

        user.back();
        // The location URL is broken only now, after going back, so the next search fetches again
        // and fails.
        UbicacionesAsistenciaList.URL_UBICACIONES_ASISTENCIA = "http://127.0.0.1:1/";
        user.type("inputSearch", "banco");
        assertTrue(user.screen().contains("toast: Error de conexión"));
        UbicacionesAsistenciaList.URL_UBICACIONES_ASISTENCIA = ubicaciones;
        ListaAsistenciasUbicacion.URL_ASISTENCIAS_UBICACION = asistencias;
    }
}
