package com.torbemex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/** Fila de estado: un glifo y un texto, ambos del mismo color. */
public final class StatusRow {

    /**
     * Starts at 0. If the first update passes colour 0, the label and glyph keep their initial
     * colours.
     */
    public int lastColor = 0;
    public final TripPanel page;
    public final LinearLayout row;
    public final TextView label;
    public final Glyph glyph;

    public StatusRow(TripPanel page, int glyphType) {
        this.page = page;
        ViewFactory c = page.factory;
        row = c.createRow();
        label = c.createText("", 18f, ViewFactory.textSecondary, 1);
        row.setGravity(Gravity.CENTER_VERTICAL);
        MainActivity activity = page.activity;
        row.setPadding(AppUtils.dpToPx(activity, 9f), 0, AppUtils.dpToPx(activity, 9f), 0);
        // A faint white with alpha 15 behind the glyph and the text.
        row.setBackground(AppUtils.roundedBackground(ViewFactory.whiteWithAlpha(15), 16f, activity));
        glyph = new Glyph(this, glyphType);
        row.addView(glyph, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 18f), AppUtils.dpToPx(activity, 18f)));
        label.setSingleLine(true);
        label.setPaddingRelative(AppUtils.dpToPx(activity, 6f), 0, AppUtils.dpToPx(activity, 2f), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
    }

    /** El texto se oculta si se pide o si el color es el neutro; el glifo siempre toma el color. */
    public final void update(String text, int color, boolean blank) {
        boolean hidden = blank || color == ViewFactory.neutralColor;
        TripPanel.setTextIfChanged(label, text);
        label.setVisibility(hidden ? View.GONE : View.VISIBLE);
        // The text and its visibility are always set. The colour is applied and the glyph redrawn
        // only when the colour changes.
        if (color == lastColor) return;
        lastColor = color;
        label.setTextColor(color);
        glyph.color = color;
        glyph.invalidate();
    }

// Status row icon: a location pin for kind 0, otherwise a car.
static final class Glyph extends View {
  public final int kind;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();
  public final RectF rect = new RectF();
  public int color = ViewFactory.dividerColor;

  public Glyph(StatusRow statusRow, int kind) {
    super(statusRow.page.activity);
    this.kind = kind;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float width = (float) getWidth();
    float height = (float) getHeight();
    // Shapes are laid out on an 18 x 18 unit grid fitted to the smaller side, e.g. a 36 px view
    // gives unit = 2.
    float unit = Math.min(width, height) / 18f;
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    path.reset();
    if (kind == 0) {
      float cx = width / 2f;
      float cy = 7f * unit;
      float radius = 5.5f * unit;
      path.addCircle(cx, cy, radius, Path.Direction.CW);
      // 0.82 and 0.57 put both triangle corners almost on the circle (0.82² + 0.57² ≈ 1), so the
      // point joins the pin head without a step.
      float offset = radius * 0.82f;
      float bottomY = cy + radius * 0.57f;
      path.moveTo(cx - offset, bottomY);
      path.lineTo(cx, 17f * unit);
      path.lineTo(cx + offset, bottomY);
      path.close();
      canvas.drawPath(path, paint);
      // The hole is painted in the panel background, not cut out, so it only looks empty on that
      // background.
      paint.setColor(ViewFactory.panelBackground);
      canvas.drawCircle(cx, cy, unit * 2.2f, paint);
      return;
    }
    float top = 8f * unit;
    float wheelY = 13.5f * unit;
    rect.set(1f * unit, top, 17f * unit, wheelY);
    canvas.drawRoundRect(rect, 2f * unit, 2f * unit, paint);
    float cabinTop = 4f * unit;
    float cabinY = 8.5f * unit;
    path.moveTo(4f * unit, cabinY);
    path.lineTo(6.5f * unit, cabinTop);
    path.lineTo(12.5f * unit, cabinTop);
    path.lineTo(15f * unit, cabinY);
    path.close();
    canvas.drawPath(path, paint);
    // Background-colored wheel discs cut into the body. Smaller discs in the glyph color then
    // leave a ring around each wheel.
    paint.setColor(ViewFactory.panelBackground);
    canvas.drawCircle(5f * unit, wheelY, 2.8f * unit, paint);
    canvas.drawCircle(13f * unit, wheelY, 2.8f * unit, paint);
    paint.setColor(color);
    canvas.drawCircle(5f * unit, wheelY, 1.9f * unit, paint);
    canvas.drawCircle(13f * unit, wheelY, 1.9f * unit, paint);
  }
}
}
