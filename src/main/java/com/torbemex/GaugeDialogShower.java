package com.torbemex;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

import unnamed.ActionClickListener;
import unnamed.DismissAction;
import unnamed.WorkerTask;

/**
 * Abre a pantalla completa el aforo grande (FullGaugeView) sobre el mismo DashView de la cabecera.
 * Se cierra al tocarlo.
 */
public final class GaugeDialogShower implements Runnable {

    public final TripPanel host;

    public GaugeDialogShower(TripPanel host) {
        this.host = host;
    }

    /**
     * fullGauge is assigned only after show(), so running again while the dialog is open does
     * nothing.
     */
    @Override public final void run() {
        if (host.fullGauge != null) return; // ya abierto
        MainActivity a = host.activity; DashView dashView = host.dashView;
        WorkerTask onClose = new WorkerTask(this, 10);
        final Dialog dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar);
        FullGaugeView view = new FullGaugeView(a, dashView);
        view.setOnClickListener(new ActionClickListener(dlg, 0));
        dlg.setContentView(view);
        dlg.setOnDismissListener(new DismissAction(onClose));
        Window w = dlg.getWindow();
        // The window can be null. The layout is forced to MATCH_PARENT in both directions, so the
        // gauge fills the screen instead of wrapping its content.
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dlg.show();
        host.fullGauge = view;
    }
}
