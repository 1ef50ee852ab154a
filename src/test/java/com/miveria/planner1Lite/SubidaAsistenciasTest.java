/*
 * Drives the attendance upload service on Robolectric's main-looper clock and checks the local
 * table and the server after each step. The first test seeds two local rows and starts
 * MyServiceDemonio. Nothing is sent before 60 s; at 60 s the accepted row is removed while the
 * refused one stays, and later minutes resend only the refused row. The second test checks that a
 * second start command leaves the minute timer alone and that no upload runs after destroy. The
 * third sends a boot broadcast and checks that the service start was requested.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miveria.planner1Lite.db.Ve360DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** MyServiceDemonio uploads the pending attendance every 60 s; BootReciever starts it. */
@RunWith(PlannerTestRunner.class)
public class SubidaAsistenciasTest {

    /**
     * Creating User starts the server once per JVM and publishes its address as system properties,
     * so it must run before the service reads them.
     */
    private final User user = new User();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cadaMinutoSubeYBorraSoloLoQueElServidorAcepta() {
        Calendar c = Calendar.getInstance();
        // Date and time are built without zero padding, e.g. month index 4 gives 5 and minute 3
        // stays "3"; enServidor matches these exact strings against the server row.
        String fecha = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        String hora = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
        Ve360DB local = new Ve360DB(app);
        local.createRecords("104", "1", "2", hora, fecha, "1", "19.43", "-99.13");
        // Both rows share date, time and location, so only the employee id tells the accepted row
        // from the refused one.
        local.createRecords("999", "1", "2", hora, fecha, "2", "19.43", "-99.13");   // unknown employee: answered 0
        local.closeDB();

        Robolectric.buildService(MyServiceDemonio.class).create().startCommand(0, 1);
        // 59 s of clock is one second short of the first upload, so both rows must still be
        // pending and none on the server.
        user.waitFor(Duration.ofSeconds(59));
        user.settle();
        assertEquals(2, Anfitrion.pendientes().size());
        assertEquals(0, enServidor(fecha, hora));

        // The 60th second fires the first upload; settle then waits for its background request and
        // the local delete.
        user.waitFor(Duration.ofSeconds(1));
        user.settle();
        List<Map<String, String>> quedan = Anfitrion.pendientes();
        // The failure message prints the rows left, to show which one was kept.
        assertEquals(quedan.toString(), 1, quedan.size());
        assertEquals("999", quedan.get(0).get("id_usuario"));
        assertEquals(1, enServidor(fecha, hora));

        user.waitFor(Duration.ofSeconds(60));   // the next minute sends the refused row again, and keeps it
        user.settle();
        assertEquals(1, Anfitrion.pendientes().size());
        // Still exactly one server row for 104, so the deleted row was not sent a second time.
        assertEquals(1, enServidor(fecha, hora));
    }

    @Test
    public void variosArranquesSubenUnaVezPorMinutoYNadaTrasDetenerse() {
        Ve360DB local = new Ve360DB(app);
        local.createRecords("105", "1", "2", "8:0:0", "2024-5-6", "1", "19.43", "-99.13");
        ServiceController<MyServiceDemonio> servicio = Robolectric.buildService(MyServiceDemonio.class).create().startCommand(0, 1);
        user.waitFor(Duration.ofSeconds(30));
        // The second start command comes 30 s after the first.
        servicio.startCommand(0, 2);   // the menu and the boot receiver both start it
        user.waitFor(Duration.ofSeconds(30));
        // The row is gone 60 s after the first start. If the second start had reset the timer, the
        // upload would only come at 90 s.
        assertEquals(0, Anfitrion.pendientes().size());

        local.createRecords("105", "1", "2", "8:1:0", "2024-5-6", "1", "19.43", "-99.13");
        user.waitFor(Duration.ofSeconds(30));
        // The new row was written 60 s after the first upload, and only 30 s have passed since
        // then.
        assertEquals(1, Anfitrion.pendientes().size());   // the next upload is a minute after the last
        user.waitFor(Duration.ofSeconds(30));
        assertEquals(0, Anfitrion.pendientes().size());

        // After destroy no upload runs, so a row written afterwards is still pending a full minute
        // later.
        servicio.destroy();
        local.createRecords("105", "1", "2", "8:2:0", "2024-5-6", "1", "19.43", "-99.13");
        local.closeDB();
        user.waitFor(Duration.ofSeconds(60));
        assertEquals(1, Anfitrion.pendientes().size());
    }

    @Test
    public void elArranqueDelEquipoIniciaElServicio() {
        // settle lets the receiver run; the service start it requests is read from the shadow
        // application's record of started services, and the service itself is not created here.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        user.settle();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(MyServiceDemonio.class.getName(), servicio.getComponent().getClassName());
    }

    /**
     * Counts the server's asistencias rows for employee 104 with every listed column equal to the
     * given value, so a resent copy would make the count 2.
     */
    private static int enServidor(String fecha, String hora) {
        return Registros.filas("asistencias", "idUsuario", "104", "fecha", fecha, "tiempo", hora,
                "idUbicacion", "2", "idLatitud", "19.43").size();
    }
}
