/*
 * Backs a list of AppEntry rows. Item ids equal positions. Each getView call builds a new
 * horizontal row in code, holding a 44dp icon and a column with a title and subtitle; convertView
 * is not used.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ListItemAdapter extends BaseAdapter {
   /**
    * Raw list shared with the caller. getView casts each element to AppEntry, so an element of any
    * other type throws ClassCastException.
    */
   public final ArrayList items;
   public final Context context;

   public ListItemAdapter(Context ctx, ArrayList apps) {
      this.items = apps;
      this.context = ctx;
   }

   @Override
   public final int getCount() {
      return this.items.size();
   }

   @Override
   public final Object getItem(int pos) {
      return this.items.get(pos);
   }

   @Override
   public final long getItemId(int position) {
      // Because ids equal positions, an item's id changes when items before it are inserted or
      // removed.
      return position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      AppEntry data = (AppEntry)this.items.get(position);
      Context ctx = this.context;
      LinearLayout row = new LinearLayout(ctx);
      // The gravity centres the icon and text column vertically.
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      int pad = AppUtils.dpToPx(ctx, 20.0F);
      int vPad = AppUtils.dpToPx(ctx, 10.0F);
      row.setPadding(pad, vPad, pad, vPad);
      ImageView iconView = new ImageView(ctx);
      Drawable icon = data.icon;
      // A null icon leaves the image view empty, but it still takes its 44dp square, so the text
      // lines up with rows that have icons.
      if (icon != null) {
         iconView.setImageDrawable(icon);
      }

      int iconSize = AppUtils.dpToPx(ctx, 44.0F);
      row.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));
      LinearLayout col = new LinearLayout(ctx);
      col.setOrientation(LinearLayout.VERTICAL);
      col.addView(AppUtils.createTextView(ctx, data.title, 20.0F, AppUtils.colorWhite));
      col.addView(AppUtils.createTextView(ctx, data.subtitle, 15.0F, AppUtils.colorWhite60));
      // -2 is WRAP_CONTENT for both width and height. The start margin of 16dp separates the text
      // from the icon in either layout direction.
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
      int startMargin = AppUtils.dpToPx(ctx, 16.0F);
      textParams.setMarginStart(startMargin);
      row.addView(col, textParams);
      return row;
   }
}
