/*
 * Runs one of several background jobs, chosen by an action code, on whatever thread executes this
 * Runnable. Code 0 raises LicenseManager's evidence time to the newest file time. It then records
 * the clock-check time and clears the running flag, even if that lookup throws. Code 1 runs the
 * trip reach check, and code 2 splits drives before that check. Code 3 moves old backup and export
 * files into the current folders, then backs up missing trips. Any other code queries a property
 * through AdbShell and posts an ActivationTask to the host's main handler, so the context must
 * then be an ActivationActivity.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.torbemex.ActivationActivity;

import java.io.File;

public final class BackgroundTask3 implements Runnable {
    public final Context context;
    public final int action;

    public BackgroundTask3(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: // refresh the license evidence time
                try {
                    // Math.max keeps the evidence time from moving backwards: with a stored 500
                    // and a newest file time of 300, it stays 500.
                    LicenseManager.evidenceTime = Math.max(LicenseManager.evidenceTime, LicenseManager.latestFileTime(context));
                } finally {
                    // In the finally block, so the flag is cleared and the time stamped even when
                    // latestFileTime throws.
                    LicenseManager.lastClockCheck = SystemClock.elapsedRealtime();
                    LicenseManager.clockThreadRunning = false;
                }
                break;
            case 1:
                TripExport.runReachCheck(context);
                break;
            case 2:
                // The order means the reach check sees the result of the split.
                TripSplitter.splitDrives(context);
                TripExport.runReachCheck(context);
                break;
            case 3:
                // Move .json backups out of the old backup folders, and .csv/.gpx
                // exports out of Downloads/TorbeMexNG, into the current folders
                int moved = 0;
                try {
                    File target = TripExport.backupDir(context);
                    File oldDownloads = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    for (File base : TripExport.downloadBackupDirs()) {
                        File[] files = base.listFiles();
                        // Skips a missing or unreadable folder, where listFiles gives null, and
                        // the target folder itself, so a file is never copied onto itself.
                        if (files == null || base.equals(target)) continue;
                        for (File f : files) {
                            if (!f.isFile() || !f.getName().endsWith(".json")) continue;
                            File dest = new File(target, f.getName());
                            // Equal length is the only test that an earlier copy finished.
                            if (dest.exists() && dest.length() == f.length()) {
                                // Already copied; just drop the old file. A copy cut short is
                                // copied again below.
                                if (f.delete()) moved++;
                            } else {
                                TripExport.copyFile(f, dest);
                                // The source is deleted only when the copy's length matches, so a
                                // short copy keeps the original for the next run; moved counts
                                // only deletions that succeed.
                                if (dest.length() == f.length() && f.delete()) moved++;
                            }
                        }
                        // Deleting a directory succeeds only when it is empty, so a folder still
                        // holding other files or failed copies stays.
                        base.delete();
                    }
                    File legacy = new File(oldDownloads, "TorbeMexNG");
                    File legacyTrips = TripExport.tripsDir(context);
                    File[] files = legacy.listFiles();
                    // Same guard as above: the legacy folder is skipped when it is missing or is
                    // the trips folder itself.
                    if (files != null && !legacy.equals(legacyTrips)) {
                        for (File f : files) {
                            String name = f.getName();
                            if (!f.isFile() || !(name.endsWith(".csv") || name.endsWith(".gpx"))) continue;
                            File dest = new File(legacyTrips, name);
                            if (dest.exists() && dest.length() == f.length()) {
                                if (f.delete()) moved++;
                            } else {
                                TripExport.copyFile(f, dest);
                                if (dest.length() == f.length() && f.delete()) moved++;
                            }
                        }
                        legacy.delete();
                    }
                } catch (Throwable t) {
                    // A failure stops the move, but the count is still logged and
                    // backupMissingTrips still runs below.
                    DiagLog.logError("backup: moving files from the old folders failed", t);
                }
                if (moved > 0) {
                    DiagLog.log("backup: moved " + moved + " file(s) from the old "
                            + "Downloads folders to " + TripExport.backupDir(context).getPath());
                }
                TripExport.backupMissingTrips(context);
                break;
            default:
                // Read the VIN through the shell helper and hand it back on the main thread
                ActivationActivity host = (ActivationActivity) context;
                String vin = null;
                ShellResult res = new AdbShell(host).run(
                        60000, "getprop sys.vin");
                int state = res.status;
                DiagLog.log("license: vin via adb ".concat(HelperStateCodes.describe(state)));
                // Only status 1 leads to extraction; every other status posts a null VIN.
                if (state == 1) vin = LicenseManager.extractVin(res.output);
                String finalVin = vin;
                host.mainHandler.post(new ActivationTask(host, finalVin));
                break;
        }
    }
}
