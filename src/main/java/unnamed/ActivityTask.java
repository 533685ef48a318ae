package unnamed;

import com.torbemex.MainActivity;

/**
 * Run by UiTask 0 on its worker thread when the helper's diagnostics status changed: the Setting
 * page is rebuilt on the UI thread (MainTask 0 does it only while Setting is shown).
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;

    public ActivityTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.post(new MainTask(activity, 0));
    }
}
