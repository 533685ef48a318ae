/*
 * Draws three small custom views straight onto a Canvas, each reusing its own Paint and shape
 * objects across frames. IconView fits a 24-unit drawing grid into the largest centred square of
 * the view. SwitchView and RangeBar size their shapes from the view's width and height and take
 * their colours from ViewFactory on each draw. All three read Strings.rtl while drawing, so they
 * mirror for right-to-left text at the next redraw. setChecked and setRange store the new state
 * and call invalidate, so the following frame shows it.
 */
package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import unnamed.Strings;
import unnamed.ViewFactory;

/** Small drawn views shared by the screens: icons, an on/off switch and a level bar. */
public final class Kit {
    /**
     * The private constructor keeps Kit from being instantiated; it only holds the nested view
     * classes.
     */
    private Kit() {
    }

    /**
     * One plain glyph in a single colour, drawn on a 24-unit grid scaled to the view. Shapes:
     * 0 dot, 1 warning, 2 clock, 3 road, 4 bolt, 5 battery, 6 thermometer, 7 gauge, 8 pin,
     * 9 leaf, 10 chevron (points to the end side, so it is mirrored under RTL), 11 flag,
     * 12 arrow down (better), 13 arrow up (worse). Other codes draw a dot.
     */
    public static class IconView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public int shape;
        /**
         * The path and oval are reused on every frame rather than allocated inside onDraw; the
         * path is reset before each use because it would otherwise keep the previous frame's
         * segments.
         */
        private final Path path = new Path();
        private final RectF oval = new RectF();

        public IconView(Context context, int shape, int color) {
            super(context);
            this.shape = shape;
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The grid is fitted to the smaller side and centred on the longer one. For a 48x32
            // view, size is 32, the offset is (8, 0) and the scale is 32/24, so grid point (12,
            // 12) lands at (24, 16), the view's centre.
            float size = Math.min(getWidth(), getHeight());
            // Before layout the size is zero, and a zero scale would draw nothing anyway.
            if (size <= 0)
                return;
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.scale(size / 24f, size / 24f);
            // Width and style are set again on every frame because the bolt, battery and dot cases
            // leave the paint in FILL style. The width is in grid units, so it scales with the
            // view: at size 48 it is 4 px.
            paint.setStrokeWidth(2f);
            paint.setStyle(Paint.Style.STROKE);
            path.reset();
            switch (shape) {
                case 1: // warning triangle with "!"
                    path.moveTo(12, 3);
                    path.lineTo(22, 20);
                    path.lineTo(2, 20);
                    path.close();
                    canvas.drawPath(path, paint);
                    canvas.drawLine(12, 9, 12, 14, paint);
                    canvas.drawPoint(12, 17, paint);
                    break;
                case 2: // clock
                    canvas.drawCircle(12, 12, 9, paint);
                    canvas.drawLine(12, 12, 12, 7, paint);
                    canvas.drawLine(12, 12, 16, 14, paint);
                    break;
                case 3: // road
                    canvas.drawLine(8, 3, 4, 21, paint);
                    canvas.drawLine(16, 3, 20, 21, paint);
                    canvas.drawLine(12, 5, 12, 8, paint);
                    canvas.drawLine(12, 11, 12, 14, paint);
                    canvas.drawLine(12, 17, 12, 20, paint);
                    break;
                case 4: // bolt
                    paint.setStyle(Paint.Style.FILL);
                    path.moveTo(14, 2);
                    path.lineTo(5, 14);
                    path.lineTo(11, 14);
                    path.lineTo(10, 22);
                    path.lineTo(19, 10);
                    path.lineTo(13, 10);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 5: // battery
                    oval.set(3, 7, 19, 17);
                    canvas.drawRoundRect(oval, 2, 2, paint);
                    canvas.drawLine(21, 10, 21, 14, paint);
                    // The outline is stroked first, then the paint switches to fill for the inner
                    // level block.
                    paint.setStyle(Paint.Style.FILL);
                    oval.set(5.5f, 9.5f, 12, 14.5f);
                    canvas.drawRect(oval, paint);
                    break;
                case 6: // thermometer
                    canvas.drawLine(12, 4, 12, 14, paint);
                    canvas.drawCircle(12, 17.5f, 3.5f, paint);
                    canvas.drawLine(15, 6, 17, 6, paint);
                    canvas.drawLine(15, 10, 17, 10, paint);
                    break;
                case 7: // gauge
                    oval.set(3, 4, 21, 22);
                    // Android measures arc angles clockwise from the 3 o'clock direction. Starting
                    // at 160 degrees and sweeping 220 degrees ends at 20 degrees, which leaves a
                    // 140-degree gap at the bottom of the gauge.
                    canvas.drawArc(oval, 160, 220, false, paint);
                    canvas.drawLine(12, 13, 16.5f, 8.5f, paint);
                    break;
                case 8: // location pin
                    path.moveTo(12, 22);
                    path.cubicTo(4, 13, 4, 11, 5, 8);
                    path.cubicTo(7, 1, 17, 1, 19, 8);
                    path.cubicTo(20, 11, 20, 13, 12, 22);
                    canvas.drawPath(path, paint);
                    canvas.drawCircle(12, 9, 2.5f, paint);
                    break;
                case 9: // leaf
                    path.moveTo(4, 20);
                    path.cubicTo(4, 8, 10, 4, 20, 4);
                    path.cubicTo(20, 14, 16, 20, 4, 20);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(4, 20, 14, 10, paint);
                    break;
                case 10: { // chevron toward the end side
                    boolean mirror = Strings.rtl;
                    // In left-to-right layouts the tip is at x 16 and the back at x 9, so the
                    // chevron points right. In right-to-left layouts the tip is at x 8 and the
                    // back at x 15, so it points left.
                    float tip = mirror ? 8 : 16, back = mirror ? 15 : 9;
                    path.moveTo(back, 5);
                    path.lineTo(tip, 12);
                    path.lineTo(back, 19);
                    canvas.drawPath(path, paint);
                    break;
                }
                case 11: // flag
                    canvas.drawLine(6, 3, 6, 21, paint);
                    path.moveTo(6, 4);
                    path.lineTo(18, 4);
                    path.lineTo(15, 8);
                    path.lineTo(18, 12);
                    path.lineTo(6, 12);
                    canvas.drawPath(path, paint);
                    break;
                case 12: // arrow down
                    canvas.drawLine(12, 4, 12, 20, paint);
                    path.moveTo(6, 14);
                    path.lineTo(12, 20);
                    path.lineTo(18, 14);
                    canvas.drawPath(path, paint);
                    break;
                case 13: // arrow up
                    canvas.drawLine(12, 20, 12, 4, paint);
                    path.moveTo(6, 10);
                    path.lineTo(12, 4);
                    path.lineTo(18, 10);
                    canvas.drawPath(path, paint);
                    break;
                default: // dot
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 12, 5, paint);
                    break;
            }
            // restore undoes the translate and scale, so later drawing on the same canvas is not
            // shifted.
            canvas.restore();
        }
    }

    /**
     * An on/off switch: a rounded track with a round knob. It does not react to touches itself;
     * the row around it flips it with setChecked.
     */
    public static class SwitchView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF track = new RectF();
        private boolean checked;

        public SwitchView(Context context) {
            super(context);
            // The switch does not take touches itself; they reach the surrounding row, whose
            // listener flips the switch.
            setClickable(false);
        }

        public void setChecked(boolean checked) {
            // A redraw is requested only when the value actually changes.
            if (this.checked != checked) {
                this.checked = checked;
                invalidate();
            }
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0)
                return;
            // The track is never wider than 1.75 times its height. For example, a 70x60 view gets
            // a 40-unit-tall track with its top at 10, while a 60x20 view keeps the full 20
            // height.
            float trackH = Math.min(h, w / 1.75f);
            float top = (h - trackH) / 2f;
            track.set(0, top, w, top + trackH);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checked ? ViewFactory.primaryColor : ViewFactory.chipBackground);
            canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);
            // The knob radius is 0.38 of the track height. On a 40-unit track it is 15.2, which
            // leaves a 4.8 margin inside the rounded end.
            float radius = trackH / 2f - trackH * 0.12f;
            // The knob sits at the end side when on; the end side is the left under RTL.
            boolean atRight = checked != Strings.rtl;
            // Placing the centre half a track height in from the edge keeps the knob inside the
            // rounded end of the track.
            float cx = atRight ? w - trackH / 2f : trackH / 2f;
            paint.setColor(checked ? ViewFactory.textPrimary : ViewFactory.dividerColor);
            canvas.drawCircle(cx, h / 2f, radius, paint);
        }
    }

    /**
     * A 0..100 % track with the part between two levels filled, such as the battery levels at the
     * start and the end of a charge. NaN levels leave the track empty.
     */
    public static class RangeBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * NaN until setRange is called, so a new bar draws only the empty track.
         */
        private double from = Double.NaN, to = Double.NaN;
        private int color;

        public RangeBar(Context context) {
            super(context);
        }

        public void setRange(double fromPct, double toPct, int color) {
            this.from = fromPct;
            this.to = toPct;
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0)
                return;
            float r = h / 2f;
            rect.set(0, 0, w, h);
            paint.setColor(ViewFactory.chipBackground);
            canvas.drawRoundRect(rect, r, r, paint);
            if (Double.isNaN(from) || Double.isNaN(to))
                return;
            // Levels are ordered and clamped to 0..100. For example, from 80 to 20 fills 20..80,
            // and 120 is treated as 100.
            double lo = Math.max(0, Math.min(100, Math.min(from, to)));
            double hi = Math.max(0, Math.min(100, Math.max(from, to)));
            float startX = (float) (lo / 100 * w), endX = (float) (hi / 100 * w);
            // A very short fill is widened to at least the bar height, so its rounded ends still
            // form a visible pill. With w 300 and h 12, a 50..51 range gives 150..153, which is
            // widened to 150..162.
            if (endX - startX < h)
                endX = Math.min(w, startX + h);
            // Under RTL the same span is measured from the right edge, so 0 % sits on the right.
            if (Strings.rtl)
                rect.set(w - endX, 0, w - startX, h);
            else
                rect.set(startX, 0, endX, h);
            paint.setColor(color);
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }
}
