/*
 * Runs one of four jobs chosen by kind, casting the three Object fields back to the types that job
 * expects. The track jobs chain together: kind 2 writes the samples to a track file, then posts a
 * kind 1 task to the given Handler carrying the returned path and the same sample list. Kind 1
 * turns that path into a content URI and offers the matching apps in a dialog. Kind 0 sends a note
 * to the helper and hands one translated message to a MessageSink. Every other kind shows a titled
 * dialog on a panel's activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.torbemex.MainScreenPanel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One of several steps, chosen by kind: 0 saves a note through the helper, 1 offers the apps
 * that can open a track, 2 prepares a track file, 3 shows a message dialog.
 */
public final class BackgroundTask4 implements Runnable {
    /**
     * Any value other than 0, 1 or 2 falls through to the dialog branch, which is how the panel
     * constructor's 3 is handled.
     */
    public final int kind;
    /**
     * The meaning of first, second and third depends on kind; run() casts each one, so a
     * constructor call must match the branch it selects.
     */
    public final Object first;
    public final Serializable second;
    public final Object third;

    public BackgroundTask4(Context context, Serializable value, Object extra, int kind) {
        this.kind = kind;
        this.first = context;
        this.second = value;
        this.third = extra;
    }

    public BackgroundTask4(String note, Context appContext, MessageSink callback) {
        this.kind = 0;
        this.second = note;
        this.first = appContext;
        this.third = callback;
    }

    /**
     * The title goes into first and the message into second, which the default branch reads back
     * in that order.
     */
    public BackgroundTask4(MainScreenPanel panel, String message, String title) {
        this.kind = 3;
        this.second = message;
        this.first = title;
        this.third = panel;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MessageSink sink = (MessageSink) this.third;
                try {
                    // NO_WRAP yields only Base64 characters with no line breaks, so any note,
                    // newlines included, stays one space-free token after the command prefix.
                    String b64 = Base64.encodeToString(((String) this.second).getBytes("UTF-8"), Base64.NO_WRAP);
                    String result = Strings.runHelperCommand((Context) this.first, "dg note " + b64, 5000);
                    Strings.logReply(result);
                    String msg;
                    // A null reply means no answer, and a reply starting with "d1 err" counts as
                    // failure; every other reply, even an empty one, is reported as saved.
                    if (result == null) {
                        msg = Strings.translate("The helper did not answer");
                    } else if (result.startsWith("d1 err")) {
                        msg = Strings.translate("The note could not be saved");
                    } else {
                        msg = Strings.translate("Note saved");
                    }
                    sink.onResult(msg);
                } catch (Throwable error) {
                    // Any Throwable, including a failed cast or encoding error, still reports the
                    // failure message through the sink.
                    sink.onResult(Strings.translate("The note could not be saved"));
                }
                break;
            }
            case 1: {
                Context context = (Context) this.first;
                String trackName = (String) this.second;
                ArrayList trackList = (ArrayList) this.third;
                try {
                    // The track name becomes a single path segment; appendPath encodes characters
                    // such as a slash, so the name cannot add more segments.
                    Uri trackUri = new Uri.Builder().scheme("content").authority("com.bz3.torbemex.tracks")
                            .appendPath(trackName).build();
                    ArrayList apps = Strings.findTrackApps(context, trackUri, trackList);
                    // With no matching app, only a toast is shown and no dialog is built.
                    if (apps.isEmpty()) {
                        Toast.makeText(context, Strings.translate("No map app that opens GPX files is installed. OsmAnd is one."), Toast.LENGTH_LONG).show();
                    } else {
                        ListItemAdapter adapter = new ListItemAdapter(context, apps);
                        AppUtils.showDialog(new AlertDialog.Builder(context)
                                .setTitle(Strings.translate("Open track with"))
                                .setAdapter(adapter, new DialogActionListener(context, apps, 3))
                                .setNegativeButton(Strings.translate("Cancel"), null));
                    }
                } catch (Throwable error) {
                    // The error is logged and the user still sees a toast, so a failure here never
                    // goes unnoticed.
                    DiagLog.logError("could not show the track list", error);
                    Toast.makeText(context, Strings.translate("Could not open the track"), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                Handler handler = (Handler) this.third;
                ArrayList<double[]> samples = (ArrayList<double[]>) this.second;
                Context ctx = (Context) this.first;
                try {
                    String path = Strings.buildTrackFile(ctx, samples);
                    // Posting moves the kind 1 dialog work onto the Handler's thread; the path
                    // becomes second and the samples third, matching how kind 1 reads them.
                    handler.post(new BackgroundTask4(ctx, path, samples, 1));
                } catch (Throwable error) {
                    DiagLog.logError("could not prepare the track", error);
                    // If building the file fails, a BackgroundTask with code 2 is posted instead
                    // of the kind 1 task.
                    handler.post(new BackgroundTask(ctx, 2));
                }
                break;
            }
            default: {
                String msg = (String) this.second;
                MainScreenPanel panel = (MainScreenPanel) this.third;
                ActivityActions actions = panel.units;
                Activity activity = panel.activity;
                // No dialog is built for an activity that is finishing; the message goes to
                // setStatus instead.
                if (activity.isFinishing()) {
                    actions.setStatus(msg);
                } else {
                    AppUtils.showDialog(new AlertDialog.Builder(activity)
                            .setTitle((String) this.first)
                            .setMessage(msg)
                            .setPositiveButton(Strings.translate("OK"), null));
                    // The panel is refreshed only when the dialog is shown, not in the finishing
                    // branch.
                    actions.refresh();
                }
                break;
            }
        }
    }
}
