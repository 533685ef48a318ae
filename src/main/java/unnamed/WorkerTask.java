package unnamed;

import com.torbemex.GaugeDialogShower;
import com.torbemex.MainActivity;

/**
 * Small follow-ups posted on the UI thread. Kinds 3 (demo data written, owner DemoDataLoader) and
 * 6 (backups restored, owner MainTask) reload the lists; 4 (owner ActivityActions, after the
 * recorder switch) and 5 (owner DialogClickHandler, after the link consent) refresh the status
 * rows; 10 (owner GaugeDialogShower) forgets the closed full-screen gauge.
 */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final Object owner;

    public WorkerTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: MainActivity.onDataChanged(((DemoDataLoader) owner).activity); return;
            case 4: ((ActivityActions) owner).activity.refreshStatus(); return;
            case 5: ((DialogClickHandler) owner).activity.refreshStatus(); return;
            case 6: MainActivity.onDataChanged(((MainTask) owner).activity); return;
            default: ((GaugeDialogShower) owner).host.fullGauge = null;
        }
    }
}
