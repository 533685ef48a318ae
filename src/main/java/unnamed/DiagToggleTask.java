/*
 * Sends the helper a command to turn diagnostics on or off and passes its reply, even a null one,
 * to Strings.applyHelperReply. It then reports a translated outcome to the callback, and a null
 * reply is reported as the helper not answering.
 */
package unnamed;

import com.torbemex.MainActivity;

public final class DiagToggleTask implements Runnable {
    public final MainActivity activity; public final boolean enable; public final ResultCallbackImpl callback;
    public DiagToggleTask(MainActivity activity, boolean enable, ResultCallbackImpl callback)
    {
        this.activity = activity;
        this.enable = enable;
        this.callback = callback;
    }
    @Override
    public final void run()
    {
        final String ans = Strings.queryHelper(activity, enable ? "dg on" : "dg off", 5000);
        Strings.applyHelperReply(ans);
        callback.onResult(Strings.translate(ans == null ? "The helper did not answer" : (enable ? "Diagnostics are on" : "Diagnostics are off"))); }
}
