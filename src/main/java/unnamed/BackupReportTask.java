/*
 * Backs up trips that are not yet backed up, then reads the backup status. When showMessage is
 * set, it tells the activity how many items were backed up and the file total, then refreshes the
 * activity.
 */
package unnamed;

import com.torbemex.MainActivity;

public final class BackupReportTask implements Runnable {
    public final boolean showMessage;
    public final MainActivity activity;

    public BackupReportTask(MainActivity activity, boolean showMessage) {
        this.showMessage = showMessage;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int n = TripExport.backupMissingTrips(activity);
        PendingFile info = TripExport.buildBackupStatus(activity);
        if (showMessage) {
            String msg;
            // A count of 0 means nothing new was written, so only the existing file count is
            // reported.
            if (n == 0) {
                msg = Strings.format("Everything is already backed up (%d files)", info.fileCount);
            } else {
                msg = Strings.format("Backed up %1$d item(s) (%2$d files in %3$s)", n, info.fileCount,
                        Strings.displayPath(info.backupDir.getPath()));
            }
            activity.showMessage(msg);
        }
        if (showMessage)
            activity.refresh();
    }
}
