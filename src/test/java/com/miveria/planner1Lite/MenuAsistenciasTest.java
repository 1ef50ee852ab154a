/*
 * Opens the attendance menu and checks its side effects and navigation, then tests the GPS fence.
 * The preferences switch the fence on around a chosen point, and Dispositivos sets the device's
 * position and permission. The menu lets a mode open only within about 50 m. Without a known
 * position it refuses every mode until permission is granted and a fix arrives, and leaving the
 * menu removes its GPS requests.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The attendance menu creates the local database, starts the upload service and opens each mode. */
@RunWith(PlannerTestRunner.class)
public class MenuAsistenciasTest {

    private final User user = new User();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void creaLaBaseIniciaElServicioYAbreCadaModo() {
        user.start(MainActivity.class);
        user.tap("btnAsistencias");

        assertTrue(app.getDatabasePath("planner1Lite.db").exists());
        // Nothing waits to upload after entry; if anything does, the message lists it.
        assertEquals(Anfitrion.pendientes().toString(), 0, Anfitrion.pendientes().size());
        // The first service the app started is the upload service.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(MyServiceDemonio.class.getName(), servicio.getComponent().getClassName());

        user.tap("btnEmpleado");
        assertEquals(FingerActivity.class, user.current().getClass());
        user.back();
        user.tap("btnListaDeAsistencia");
        assertEquals(AsistenciaActivity.class, user.current().getClass());
        user.back();
        user.tap("btnCodigoQr");
        assertEquals(QrActivity.class, user.current().getClass());
        user.back();
        user.tap("btnCodigoDeBarras");
        assertEquals(CodigoBarrasActivity.class, user.current().getClass());
    }

    @Test
    public void elCercoDe50MetrosDejaPasarCercaYDetieneLejos() {
        Dispositivos.permisoUbicacion();
        // The fence is on, and the selected point uses the same coordinates as the device's base
        // position below.
        app.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("switchCercoGPS", "1")
                .putString("latitudSeleccionada", "19.432608").putString("longitudSeleccionada", "-99.133209").commit();
        // One degree of latitude is about 111 km, so 0.0003 degrees falls inside the 50 m fence.
        Dispositivos.ubicacion(19.432608 + 0.0003, -99.133209);   // about 33 m north
        user.start(MenuAsistenciasActivity.class);

        user.tap("btnCodigoQr");
        assertEquals(QrActivity.class, user.current().getClass());
        user.back();

        // 0.0006 degrees is twice that distance, which puts the device outside the fence.
        Dispositivos.ubicacion(19.432608 + 0.0006, -99.133209);   // about 67 m north
        // settle lets the menu take the new position before the taps.
        user.settle();
        for (String modo : new String[]{"btnEmpleado", "btnCodigoQr", "btnCodigoDeBarras"}) {
            user.tap(modo);
            assertEquals(MenuAsistenciasActivity.class, user.current().getClass());
            assertTrue(user.screen().contains("Estás fuera del rango del servicio."));
            // OK dismisses the warning, so the next mode is tapped on the menu itself.
            user.tap("OK");
        }

        user.back();   // leaving the menu stops its location updates
        LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Zero registered GPS requests is how the stop is detected.
        assertEquals(0, shadowOf(ubicacion).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void sinPosicionLoAvisaYAlConcederElPermisoEmpiezaAUbicar() {
        // Same fence, but no permission is granted, so the menu has no position.
        app.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("switchCercoGPS", "1")
                .putString("latitudSeleccionada", "19.432608").putString("longitudSeleccionada", "-99.133209").commit();
        Activity menu = user.start(MenuAsistenciasActivity.class);
        user.tap("OK");   // the explanation before the permission request
        for (String modo : new String[]{"btnEmpleado", "btnCodigoQr", "btnCodigoDeBarras"}) {
            user.tap(modo);
            assertEquals(MenuAsistenciasActivity.class, user.current().getClass());
            assertTrue(user.screen().contains("Aún no se conoce tu ubicación."));
            user.tap("OK");
        }

        // The shadow's last permission request supplies the request code and the permissions to
        // answer.
        ShadowActivity.PermissionsRequest pedido = shadowOf(menu).getLastRequestedPermission();
        Dispositivos.permisoUbicacion();
        // Permission is granted through Dispositivos first, and the two grants answer the request
        // the menu made.
        menu.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A fix 0.0003 degrees north, inside the fence, arrives after the grant.
        Dispositivos.ubicacion(19.432608 + 0.0003, -99.133209);
        user.settle();
        user.tap("btnCodigoQr");
        assertEquals(QrActivity.class, user.current().getClass());
    }
}
