/*
 * Checks the service-location picker reached from the main screen. Once a GPS fix arrives, it
 * lists nearby server locations nearest first with their distance and filters them by a search
 * word. It saves the chosen location's id, name and coordinates in the PREFERENCES preferences,
 * then returns to the main screen. Other tests cover searching before the first fix and a server
 * that refuses connections. The last covers the supervisor's GPS fence, which refuses a location
 * farther than the stored range in km.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The service location is picked from the nearest ones, by GPS, within the supervisor's fence. */
@RunWith(PlannerTestRunner.class)
public class UbicacionServicioTest {

    private final User user = new User();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Dispositivos.permisoUbicacion();
        // The same preferences file the tests read the choice back from and preset the fence in.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
    }

    @Test
    public void listaLasCercanasBuscaYGuardaLaElegida() {
        user.start(MainActivity.class);
        user.tap("btnServicio");
        // The fix arrives after the screen opens, as a device would report it; settle lets the
        // nearby-locations request finish.
        Dispositivos.ubicacion(19.4327, -99.1333);
        user.settle();
        String lista = user.screen();
        // Comparing indexOf positions checks the nearer location is listed first; the failure
        // message shows the whole screen.
        assertTrue(lista, lista.indexOf("PLAZA NORTE ACCESO PRINCIPAL") < lista.indexOf("BANCO CENTRAL SUCURSAL REFORMA"));
        // Distances are shown in km with two decimals.
        assertTrue(lista, lista.contains("distancia: 0.01 Km"));

        user.type("inputSearch", "banco");
        // The count is read from the adapter behind the list view, not from the text on screen.
        assertEquals(2, ((ListView) user.find("listView")).getAdapter().getCount());
        user.tap("BANCO CENTRAL SUCURSAL REFORMA");

        assertEquals(MainActivity.class, user.current().getClass());
        assertEquals("3", prefs.getString("idUbicacion", null));
        assertEquals("BANCO CENTRAL SUCURSAL REFORMA", prefs.getString("nomUbicacion", null));
        // Coordinates are saved as strings with six decimals, e.g. 19.427 becomes "19.427000".
        assertEquals("19.427000", prefs.getString("latitudSeleccionada", null));
        assertEquals("-99.167000", prefs.getString("longitudSeleccionada", null));
    }

    @Test
    public void buscarAntesDelPrimerFijoYLuegoElegirUnaFila() {
        user.start(ClientesUbicacionesListMain.class);
        // The search is typed before any fix exists; the list only arrives once the fix is given.
        user.type("inputSearch", "banco");
        Dispositivos.ubicacion(19.4327, -99.1333);
        user.settle();

        // While the next search runs the list view shows no rows, in step with its emptied list.
        assertEquals(0, user.rowsWhileSearching("reforma"));
        user.tap("BANCO CENTRAL SUCURSAL REFORMA");
        assertEquals(MainActivity.class, user.current().getClass());
        assertEquals("3", prefs.getString("idUbicacion", null));
    }

    @Test
    public void tabletaSoloWifiYServidorSinRespuesta() {
        Dispositivos.soloWifi();
        // The URL is a mutable static, so it is saved here and restored below, keeping the
        // unreachable address out of the search and of later tests.
        String url = ClientesUbicacionesListMain.URL_UBICACIONES_CERCANAS;
        // Nothing listens at this address, so the request fails and the screen reports it as a
        // connection-error toast.
        ClientesUbicacionesListMain.URL_UBICACIONES_CERCANAS = "http://127.0.0.1:1/";
        user.start(ClientesUbicacionesListMain.class);
        Dispositivos.ubicacion(19.4327, -99.1333);
        user.settle();
        assertTrue(user.screen().contains("toast: Error de conexión"));

        ClientesUbicacionesListMain.URL_UBICACIONES_CERCANAS = url;
        // With the URL restored, the search returns its two rows, so a failed load leaves the
        // screen usable.
        user.type("inputSearch", "banco");
        assertEquals(2, ((ListView) user.find("listView")).getAdapter().getCount());
    }

    @Test
    public void elCercoDelSupervisorAceptaDentroYRechazaFuera() {
        // The supervisor turned the fence on with a 300 m range (stored in km).
        prefs.edit().putString("switchCercoGPS", "1").putString("distanciaCercoGPS", "0.3").commit();
        user.start(ClientesUbicacionesListMain.class);
        Dispositivos.ubicacion(19.4327, -99.1333);
        user.settle();

        user.tap("BANCO CENTRAL SUCURSAL REFORMA");
        // The refused location lies beyond 0.3 km; the dialog gives the range in metres, 0.3 ×
        // 1000 = 300.
        assertTrue(user.screen().contains("La distancia permitida es de 300 metros"));
        // A refused choice saves nothing.
        assertEquals(null, prefs.getString("idUbicacion", null));
        user.tap("OK");

        // A location within 300 m is accepted and saved as id 2.
        user.tap("PLAZA NORTE ESTACIONAMIENTO");
        assertEquals(MainActivity.class, user.current().getClass());
        assertEquals("2", prefs.getString("idUbicacion", null));
    }
}
