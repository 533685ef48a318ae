/*
 * Mutable holder for one list row: icon, title, subtitle and an Intent.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public final class AppEntry {
   public Drawable icon;
   public String title;
   public String subtitle;
   public Intent intent;
}
