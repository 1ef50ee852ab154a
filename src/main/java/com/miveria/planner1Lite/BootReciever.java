package com.miveria.planner1Lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receptor de emisión que inicia el servicio MyServiceDemonio
public class BootReciever extends BroadcastReceiver {

    /*
     * Al recibir la emisión se inicia el servicio MyServiceDemonio.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Inicia el servicio MyServiceDemonio
        Intent myIntent = new Intent(context, MyServiceDemonio.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent's action is not checked, so any broadcast this receiver gets starts the
        // service.
        context.startService(myIntent);
    }
}
