/*
 * Registers a receiver that plays the handheld's scanner service. It checks that the helper's
 * query makes the helper record the scanner as running and send exactly one switch-off order. It
 * also checks that nothing more is sent once the helper's receiver is unregistered.
 */
package com.miveria.planner1Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.miveria.planner1Lite.utils.KeyboardHelperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The scan-key helper asks whether the 2D scanner runs and, if it does, switches it off. */
@RunWith(PlannerTestRunner.class)
public class KeyboardHelperUtilsTest {

    @Test
    public void preguntaPorElEscanerYLoApagaSiEstaEncendido() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects every switch order the fake service gets. It is final so the receiver can add
        // to it.
        final List<Intent> ordenes = new ArrayList<>();
        // The handheld's scanner service: answers the query with its state and takes switch orders.
        IntentFilter filtro = new IntentFilter("com.rscja.android.ONOFF_GET");
        filtro.addAction("com.rscja.android.ONOFF_SET");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.rscja.android.ONOFF_GET")) {
                    context.sendBroadcast(new Intent("com.rscja.android.ONOFF_DATA").putExtra("data", true));
                } else {
                    ordenes.add(intent);
                }
            }
        }, filtro);

        KeyboardHelperUtils teclado = new KeyboardHelperUtils(app);
        teclado.registionOnOffBroadcastReceiver();
        teclado.sendQueryBroadcast();
        // Idling the main looper delivers the chain of broadcasts: the query, the state reply,
        // then the helper's switch order.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(teclado.get2DIsRun());
        assertEquals(1, ordenes.size());
        assertEquals(false, ordenes.get(0).getBooleanExtra("status", true));
        // The single order must carry status false and oper 2. The defaults of true and 0 make a
        // missing extra fail.
        assertEquals(2, ordenes.get(0).getIntExtra("oper", 0));

        teclado.unRegistionOnOffBroadcastReceiver();
        app.sendBroadcast(new Intent("com.rscja.android.ONOFF_DATA").putExtra("data", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The unregistered helper ignores a later state broadcast, so the order count stays at 1.
        assertEquals(1, ordenes.size());
    }
}
