package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbemex.MainActivity;

import java.util.Arrays;

/**
 * What target and argument hold depends on kind. They are cast without checks, so a mismatched
 * pair throws ClassCastException in run.
 */
public final class UiTask implements Runnable {
    public final int kind; public final Object target, argument;
    public UiTask(KeyEvent.Callback target, Object argument, int kind) { this.kind = kind; this.target = target; this.argument = argument; }
    // the same fields, taken in the opposite order
    public UiTask(Object argument, Object target, int kind) { this.kind = kind; this.target = target; this.argument = argument; }
    @Override
    public final void run() { switch (kind) {
      case 0: { // ask the helper for its status; run the follow-up only if the status changed
        final MainActivity act = (MainActivity) target;
        // The status is compared in string form, so a missing status reads as "null" and arrays
        // compare by content.
        final String before = String.valueOf(Strings.helperStatus == null ? null : Arrays.toString(Strings.helperStatus));
        Strings.applyHelperReply(Strings.queryHelper(act, "dg status", 4000));
        if (!before.equals(String.valueOf(Strings.helperStatus == null ? null : Arrays.toString(Strings.helperStatus)))) ((ActivityTask) argument).run();
        break; }
      case 1: { // have the helper export the diagnostic data and report where it went
        final MainActivity app = (MainActivity) target;
        final ResultCallbackImpl done = (ResultCallbackImpl) argument;
        // Export can take long, so the wait here is 90 s instead of the 4 s used for status.
        final String ans = Strings.queryHelper(app, "dg export", 90000);
        String msg;
        if (ans == null) msg = Strings.translate("The helper did not answer");
        else if (ans.startsWith("d2 ok ")) {
            // After "d2 ok", the fields are the size in bytes (shown in whole KB by integer
            // division), the file name, and the path. In the path, ';' marks line breaks and '_'
            // marks spaces.
            final String[] parts = ans.split(" ");
            final String kb = parts.length > 2 ? String.valueOf(Long.parseLong(parts[2]) / 1024L) : "?";
            final String path = parts.length > 4 ? parts[4].replace(';', '\n').replace('_', ' ') : "-"; final String name = parts.length > 3 ? parts[3] : "";
            // A missing path, or one without "FaraRah", gets the message that the file stayed on
            // the car.
            msg = (path.equals("-") || !path.contains("FaraRah"))
                    ? Strings.format("Exported %1$s (%2$s KB), but no USB flash drive was found. It is in Documents/BZ3TripRecorder/diag on the car.", name, kb)
                    : Strings.format("Exported %1$s (%2$s KB) to:\n%3$s", name, kb, path);
        } else msg = Strings.format("Export failed: %s", ans.replace('_', ' '));
        done.onResult(msg); break; }
      case 2: { // have the helper delete the collected diagnostic data
        final String ans = Strings.queryHelper((MainActivity) target, "dg clear", 20000);
        Strings.applyHelperReply(ans);
        // Only a status reply ("d1" and numbers) means the data was deleted.
        ((ResultCallbackImpl) argument).onResult(ans == null ? Strings.translate("The helper did not answer")
                : !ans.startsWith("d1 ") || ans.startsWith("d1 err") ? Strings.translate("The collected data could not be deleted")
                : Strings.translate("Collected data deleted")); break; }
      case 3: { // show the button only while the view is not scrolled to the bottom. (target)=scroll view, (argument)=button.
        final ScrollView sc = (ScrollView) target;
        final View child = sc.getChildAt(0);
        // A 4-pixel tolerance counts a nearly bottomed view as at the bottom. An empty scroll view
        // counts as at the bottom.
        final boolean atBottom = child == null || (child.getBottom() - (sc.getScrollY() + sc.getHeight()) <= 4);
        ((View) argument).setVisibility(atBottom ? View.GONE : View.VISIBLE); break; }
      case 4: Toast.makeText((MainActivity) target, (String) argument, Toast.LENGTH_LONG).show(); break;
      case 5: { // export the trip as GPX and report the saved path or the failure
        final MainActivity act = (MainActivity) target;
        // Any Throwable is caught, so a failed export reaches the user as a message.
        try { act.showMessage(Strings.format("Saved %s", Strings.displayText(TripExport.exportTripGpx((TripStats) argument, act).getPath()))); }
        catch (Throwable e) { DiagLog.logError("gpx export failed", e);
            act.showMessage(Strings.format("Export failed: %s", e.getMessage())); }
        break; }
      case 6: { // (target)=report text, (argument)=MainTask
        final MainTask t = (MainTask) argument;
        AppUtils.showDialog(new AlertDialog.Builder(t.activity)
                .setTitle(Strings.translate("Self-test"))
                .setMessage(((StringBuilder) target).toString())
                .setPositiveButton(Strings.translate("OK"), null) );
        break; }
      case 7: { // update the restore message with the count read from the backup status
        // The backup status is built on this thread; the text update is posted to the TextView's
        // thread.
        final int items = TripExport.buildBackupStatus((MainActivity) ((com.torbemex.Controller) argument).activity).fileCount;
        final TextView msg = (TextView) target;
        msg.post(new RestoreMessageTask(items, msg)); break; }
      default: { // (target)=text handed to the panel's units
        final com.torbemex.MainScreenPanel mp = (com.torbemex.MainScreenPanel) argument;
        mp.units.setStatus((String) target);
        mp.units.refresh();
        break; }
    } }
}
