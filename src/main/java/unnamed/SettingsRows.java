package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The fields are typed Object because their contents depend on the constructor. addRow casts them
 * to Context and ViewFactory, so it works only on an instance built with the (double,
 * ChargeSession, Context) form. The (int) form holds RouteFinder.expand's per-node seconds, energy
 * and metres; the () form the reach check's usual, driven and learned series.
 */
public final class SettingsRows {
   public final Object context;
   public final Object model;
   public final Object helper;

   public SettingsRows() {
      this.context = new BinnedChartData();
      this.model = new BinnedChartData();
      this.helper = new BinnedChartData();
   }

   public void addRow(LinearLayout parent, String label, String value) {
      ViewFactory factory = (ViewFactory)this.helper;
      Context ctx = (Context)this.context;
      // A one-pixel divider goes in only when the parent already has children, so lines fall
      // between rows and none sits above the first.
      if (parent.getChildCount() > 0) {
         View line = new View(ctx);
         line.setBackgroundColor(ViewFactory.overlayTint);
         parent.addView(line, new LinearLayout.LayoutParams(-1, 1));
      }

      ViewGroup row = factory.createRow();
      TextView name = factory.createText(label, 20.0F, ViewFactory.dividerColor, 0);
      name.setSingleLine(true);
      row.addView(name, new LinearLayout.LayoutParams(0, -2, 1.0F));
      TextView amount = factory.createText("", 20.0F, ViewFactory.accentLight, 1);
      amount.setText(AppUtils.wrapRtl(value));
      // Gravity.END keeps the value against the trailing edge in both
      // left-to-right and right-to-left layouts.
      amount.setGravity(Gravity.END);
      amount.setSingleLine(true);
      amount.setPaddingRelative(AppUtils.dpToPx(ctx, 8.0F), 0, 0, 0);
      row.addView(amount, new LinearLayout.LayoutParams(-2, -2));
      parent.addView(row, new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(ctx, 46.0F)));
   }

   public SettingsRows(double t, ChargeSession s, Context c) {
      this.context = c;
      this.model = s;
      this.helper = new ViewFactory(c, 1.0F);
   }

   /**
    * The arrays are all the same length. The doubles start as NaN so an unwritten slot can be told
    * apart from a real 0.0, while the floats keep Java's zero default.
    */
   public SettingsRows(int size) {
      this.context = new double[size];
      this.model = new float[size];
      this.helper = new float[size];
      Arrays.fill((double[])this.context, Double.NaN);
   }

}
