/*
 * Drives the enrolment, test, download and image screens as a user would, placing made-up fingers
 * on the module before each capture. It then checks the three places a template ends up: the
 * server's rows through Registros, the module page through module(int), and the local Fingerprint
 * table through local(int). await keeps settling until an expected text has appeared on any screen
 * seen, so brief toasts and dialogs are still caught. Tests that point a screen at another URL put
 * it back in a finally block.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveria.planner1Lite.db.DBSDHelper;
import com.miveria.planner1Lite.fragment.AcquisitionFragment;
import com.miveria.planner1Lite.fragment.DescargaHuellaFragment;
import com.rscja.deviceapi.Fingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Fingerprints and employees: enrolment and test (FingerActivitySupervisor), download into the
 * module (DescargaHuellaActivity), the employee list with alias and stored images, and the local
 * template table. Each test uses its own employees, since the server and the module live on.
 */
@RunWith(PlannerTestRunner.class)
public class FingerprintTest {

    @Test
    public void enrolsAFingerAndRecognisesIt() {
        User user = new User();
        user.start(SupervisorActivity.class);
        user.tap("btnRegHuella");
        // The finger must be on the sensor before Save, since the capture reads it then.
        Finger.place(1);
        user.type("etPageId", "101");
        user.tap("btnSave");
        String screens = await(user, "toast: Registro exitoso");
        // This is checked on the collected screens, since the dialog is one of several screens
        // passed while waiting for the toast.
        assertTrue(screens.contains("Registro Empleado\nRegistro exitoso. /  / 101: Juan Perez Lopez"));
        user.tap("Aceptar");

        Map<String, String> huella = Registros.ultima("huellas", "id", "101");
        int page = page("101");
        // The hex the module holds at the assigned page must equal the data uploaded to the
        // server.
        assertEquals(huella.get("data"), module(page));
        assertNotNull(User.server().image(huella.get("foto")));
        assertEquals("Juan Perez Lopez|" + huella.get("data"), local(page));

        user.tap("btnProbar");
        // The same finger is still on the sensor, so the test button should match it.
        await(user, "Prueba Exitosa.\nRegistro de huella satisfactorio. /  / 101: Juan Perez Lopez");
    }

    @Test
    public void downloadsATemplateTheModuleLacks() {
        User user = new User();
        enrol(user, "102", 2);
        int page = page("102");
        String data = Registros.ultima("huellas", "id", "102").get("data");
        // Empties the page so that the module lacks a template the server still has.
        Finger.erase(page);

        user.start(MainActivity.class);
        user.tap("btnDescargaHuella");
        user.type("etPageId", "102");
        user.tap("btnIdent");
        await(user, "Huella en Dispositivo\nGracias.");
        user.tap("Aceptar");
        // Download writes the server's template back to that same page and to the local table.
        assertEquals(data, module(page));
        assertEquals("Maria Gomez Ruiz|" + data, local(page));

        user.tap("btnIdent");
        // A second identify reports the template as already present.
        await(user, "Huella en Dispositivo\nHuella se encuentra en el dispositivo.");
    }

    @Test
    public void setsAnAliasAndLoadsTheEmployeesTemplateAndImages() {
        User user = new User();
        enrol(user, "103", 3);
        Map<String, String> huella = Registros.ultima("huellas", "id", "103");

        user.start(SupervisorActivity.class);
        user.tap("btnEmpleados");
        user.tap("Carlos Diaz Vega");
        user.tap("Asignar alias");
        user.type("etAlias", "CARLOSD");
        user.tap("btnGuardar");
        await(user, "toast: Actualización Alias Exitosa");
        assertEquals("CARLOSD", Registros.fila("empleados", "id", "103").get("alias"));
        user.back();

        user.tap("Carlos Diaz Vega");
        user.tap("Ver huella");
        // The image list shows the stored image's path, which is named after the huellas row's n.
        await(user, "/app/appplanner1/huellas/" + huella.get("n") + ".jpg");
        user.tap("btnSave");
        await(user, "etName: Carlos Diaz Vega");
        // Here the page checked is the employee number 103 itself, not the slot returned by
        // page().
        assertEquals(huella.get("data"), module(103));
        assertEquals("Carlos Diaz Vega|" + huella.get("data"), local(103));

        user.tap("http://127.0.0.1:" + User.server().port() + "/app/appplanner1/huellas/" + huella.get("n") + ".jpg");
        ImageView full = (ImageView) user.find("imageViewFull");
        // 256 is the width Finger.draw gives every made-up finger, so the full view shows the
        // uploaded image at full size.
        assertEquals(256, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void enrollingAgainReplacesThePagesTemplate() {
        User user = new User();
        user.start(FingerActivitySupervisor.class);
        Finger.place(4);
        user.type("etPageId", "104");
        user.tap("btnSave");
        await(user, "toast: Registro exitoso");
        user.tap("Aceptar");
        Finger.place(7);
        user.type("etPageId", "104");
        user.tap("btnSave");
        await(user, "toast: Registro exitoso");
        user.tap("Aceptar");

        int page = page("104");
        // The latest huellas row is the second enrolment, and both the module and the local table
        // must hold it.
        String data = Registros.ultima("huellas", "id", "104").get("data");
        assertEquals("Ana Torres Mena|" + data, local(page));
        assertEquals(data, module(page));
        user.tap("btnProbar");
        await(user, "Prueba Exitosa.\nRegistro de huella satisfactorio. /  / 104: Ana Torres Mena");
        // The test swaps back to the first finger while the success dialog is up. The replaced
        // template should no longer match it.
        Finger.place(4);
        user.tap("Aceptar");
        user.tap("btnProbar");
        await(user, "Huella no coincide");
    }

    @Test
    public void unknownEmployeesAreRefusedEverywhere() {
        User user = new User();
        user.start(FingerActivitySupervisor.class);
        Finger.place(8);
        user.type("etPageId", "999");
        user.tap("btnSave");
        await(user, "Alerta\nNo existe ese # de empleado.");

        user.start(DescargaHuellaActivity.class);
        user.type("etPageId", "999");
        user.tap("btnIdent");
        await(user, "No existe ese No. de Empleado.");

        // The image screen, opened for an unknown employee, falls back to MainActivity.
        user.start(new Intent(RuntimeEnvironment.getApplication(), ImageSingleView.class).putExtra("id", "999"));
        await(user, "== MainActivity");
        // The toast uses its own layout, so its text is read from R.id.text_toast on the toast's
        // view.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast);
        assertEquals("Huella no registrada, llame al supervisor.", toast.getText().toString());
        assertNull(Registros.ultima("huellas", "id", "999"));
    }

    @Test
    public void aMissingOrStrangeFingerIsNotEnrolledNorRecognised() {
        User user = new User();
        user.start(FingerActivitySupervisor.class);
        Finger.place("none");
        // Uploads are counted before the failed save, so the next assertion proves the failure
        // sent nothing.
        int uploads = User.server().rows("huellas").size();
        user.type("etPageId", "105");
        user.tap("btnSave");
        await(user, "toast: No se pudo registrar la huella");
        assertEquals(uploads, User.server().rows("huellas").size());

        Finger.place(5);
        // etPageId still holds 105 from the failed attempt, so it is not typed again.
        user.tap("btnSave");
        await(user, "toast: Registro exitoso");
        user.tap("Aceptar");
        Finger.place(6);
        user.tap("btnProbar");
        await(user, "Huella no coincide");
    }

    @Test
    public void aPageOutsideZeroToThousandIsRefused() {
        User user = new User();
        enrol(user, "105", 5);
        user.start(new Intent(RuntimeEnvironment.getApplication(), ImageSingleView.class).putExtra("id", "105"));
        // 1001 is one past the accepted range of 0 to 1000.
        user.type("etPageId", "1001");
        user.tap("btnSave");
        String screens = await(user, "toast: El número debe estar entre 0 y 1000");
        // The name field still shows its placeholder, so nothing was loaded for the refused page.
        assertTrue(screens.contains("etName: (Nombre)"));
    }

    @Test
    public void aFailedImageListRequestIsReportedAsAConnectionError() {
        User user = new User();
        String url = ImageSingleView.GET_SINGLE_IMAGE_URL;
        // Port 1 on the loopback address, where nothing is expected to listen, makes the request
        // fail to connect.
        ImageSingleView.GET_SINGLE_IMAGE_URL = "http://127.0.0.1:1/app/appplanner1/getHuella.php";
        try {
            user.start(new Intent(RuntimeEnvironment.getApplication(), ImageSingleView.class).putExtra("id", "101"));
            await(user, "toast: Error de conexión. Revisa tu acceso a Internet.");
            // After the error the image screen stays open instead of moving on.
            assertEquals(ImageSingleView.class, user.current().getClass());
        } finally {
            ImageSingleView.GET_SINGLE_IMAGE_URL = url;
        }
    }

    @Test
    public void aFailedSlotLookupIsReportedAsAFailure() {
        User user = new User();
        // the server's slot lookup answers nothing readable
        String slots = EntradaVE.URL_PID_DEVICE;
        String sinRespuesta = slots.replace("pidUsuarioDevice", "sinRespuesta");
        // Both fragments that look up slots are repointed through reflection. The finally block
        // restores them, so later tests see the real lookup.
        ReflectionHelpers.setStaticField(AcquisitionFragment.class, "URL_PID_DEVICE", sinRespuesta);
        ReflectionHelpers.setStaticField(DescargaHuellaFragment.class, "URL_PID_DEVICE", sinRespuesta);
        try {
            user.start(FingerActivitySupervisor.class);
            Finger.place(9);
            user.type("etPageId", "101");
            user.tap("btnSave");
            await(user, "toast: No se pudo registrar la huella");

            user.start(DescargaHuellaActivity.class);
            user.type("etPageId", "101");
            user.tap("btnIdent");
            // The download screen reports a failed slot lookup with the same toast that enrolment
            // uses.
            await(user, "toast: No se pudo registrar la huella");
        } finally {
            ReflectionHelpers.setStaticField(AcquisitionFragment.class, "URL_PID_DEVICE", slots);
            ReflectionHelpers.setStaticField(DescargaHuellaFragment.class, "URL_PID_DEVICE", slots);
        }
    }

    private static void enrol(User user, String empleado, int finger) {
        user.start(FingerActivitySupervisor.class);
        Finger.place(finger);
        user.type("etPageId", empleado);
        user.tap("btnSave");
        await(user, "toast: Registro exitoso");
        user.tap("Aceptar");
        // back() closes the enrolment screen before the caller starts its next one.
        user.back();
    }

    /** Settles until the screens seen contain the text, and returns them. */
    private static String await(User user, String text) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 20 && seen.indexOf(text) < 0; i++) {
            user.settle();
            seen.append(user.screen());
        }
        assertTrue("not seen: " + text + "\n" + seen, seen.indexOf(text) >= 0);
        return seen.toString();
    }




    /** The module page the server gave this employee on the handheld. */
    private static int page(String empleado) {
        // Reads pid from the dispositivos row the server keeps for this employee. The tests call
        // this only after an enrolment.
        return Integer.parseInt(Registros.fila("dispositivos", "id", empleado).get("pid"));
    }

    private static Fingerprint module() {
        // Each use fetches the instance and calls init before reading from it.
        Fingerprint module = Fingerprint.getInstance();
        module.init();
        return module;
    }

    /** The template stored at that page of the module, as hex. */
    private static String module(int page) {
        Fingerprint module = module();
        // loadChar copies the page into buffer B1, and upChar reads B1 back as hex. When loadChar
        // fails the result is null, not whatever B1 held before.
        return module.loadChar(Fingerprint.BufferEnum.B1, page) ? module.upChar(Fingerprint.BufferEnum.B1) : null;
    }

    /** "name|features" of the local table's row for that page, or null. */
    private static String local(int page) {
        SQLiteDatabase db = new DBSDHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The page is bound as a string argument. The cursor closes before the database is closed
        // in the finally block.
        try (Cursor c = db.rawQuery("select name, features from Fingerprint where pageId=?", new String[]{"" + page})) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
        } finally {
            db.close();
        }
    }
}
