/*
 * Carries a reply string from a background job back to the owning panel. The kind chosen at
 * construction fixes both how target is cast and how the reply is shown.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.torbemex.MainScreenPanel;

public final class ResultCallbackImpl implements MessageSink {
   /**
    * Kinds 0 to 2 expect a SettingsClickListener target and any other kind a
    * DiagnosticNoteListener; a mismatch throws ClassCastException.
    */
   public final int kind;
   public final Object target;

   public ResultCallbackImpl(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onResult(String message) {
      switch (kind) {
         case 0:
            MainScreenPanel.postUpdate(((SettingsClickListener)this.target).owner, message);
            break;
         case 1:
            MainScreenPanel panel = ((SettingsClickListener)this.target).owner;
            // Unlike the other kinds, kind 1 posts a BackgroundTask4 to the main looper itself,
            // with a translated Export title.
            String title = Strings.translate("Export");
            (new Handler(Looper.getMainLooper())).post(new BackgroundTask4(panel, message, title));
            break;
         case 2:
            MainScreenPanel.postUpdate(((SettingsClickListener)this.target).owner, message);
            break;
         default:
            MainScreenPanel.postUpdate(((DiagnosticNoteListener)this.target).owner, message);
      }
   }
}
