package com.torbemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DiagLog;

/**
 * Starts the recorder when the head unit has booted (when the car's auto-start list lets the app
 * start). The service marks the boot as seen, and checks the licence itself.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        try {
            context.startForegroundService(new Intent(context, RecorderService.class).putExtra("boot", true));
        } catch (Throwable t) {
            DiagLog.logError("boot: could not start the recorder", t);
        }
    }
}
