package unnamed;

import android.widget.TextView;

/** Shows how many backup files were found; posted to the view by UiTask 7. */
public final class RestoreMessageTask implements Runnable {
    public final int count;
    public final TextView view;

    public RestoreMessageTask(int count, TextView view) {
        this.count = count;
        this.view = view;
    }

    @Override
    public final void run() {
        view.setText(count > 0
                ? Strings.format("%d backup file(s) found. Restore from backup adds the trips and charging sessions that are missing.", count)
                : Strings.translate("No backup files found."));
    }
}
