/*
 * Draws a single holiday glyph centred in its bounds: either one icon from TripUtils or, when
 * detailed, a multi-part scene. The glyph is rendered into a square bitmap sized to the smaller
 * side of the bounds and cached. draw redraws it only when that size changes, then draws it
 * centred with a paint that carries the alpha and colour filter. Rendering uses a canvas mapped so
 * that -1..1 spans the bitmap in both directions.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class HolidayGlyphDrawable extends Drawable {
    public final Festival holiday;
    public final boolean detailed;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Cache keyed on width alone, which suffices because the bitmap is square.
     */
    public Bitmap cachedBitmap;

    public HolidayGlyphDrawable(Festival holiday, boolean detailed, int alpha) {
        this.holiday = holiday;
        this.detailed = detailed;
        paint.setAlpha(alpha);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height());
        // Empty bounds draw nothing and allocate no bitmap.
        if (size <= 0) return;
        if (cachedBitmap == null || cachedBitmap.getWidth() != size) {
            cachedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas glyphCanvas = new Canvas(cachedBitmap);
            float half = size / 2f;
            glyphCanvas.translate(half, half);
            // Translate, then scale, by half maps -1..1 onto 0..size: for size 100, (-1,-1) lands
            // at (0,0) and (1,1) at (100,100).
            glyphCanvas.scale(half, half);
            Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (detailed) {
                drawColorGlyph(glyphCanvas, iconPaint);
            } else {
                // Maps the key to one icon index: sadeh shares index 2 with chaharshanbe-suri, and
                // unmatched keys use 13, as yalda does; scale 0.92 leaves a small margin.
                TripUtils.drawIcon(glyphCanvas, iconPaint,
                        holiday.key.equals("nowruz") || holiday.key.equals("sizdah-bedar") ? 0
                                : holiday.key.equals("chaharshanbe-suri") || holiday.key.equals("sadeh") ? 2
                                : holiday.key.equals("yalda") ? 13
                                : holiday.key.equals("ferdowsi") ? 6
                                : holiday.key.equals("hafez") ? 11
                                : holiday.key.equals("mehregan") ? 8
                                : 13, 0f, 0f, 0.92f, 0f);
            }
        }
        // Centres the square along the longer side: bounds of 200 × 100 give size 100 and a left
        // offset of 50.
        canvas.drawBitmap(cachedBitmap, bounds.left + (bounds.width() - size) / 2f,
                bounds.top + (bounds.height() - size) / 2f, paint);
    }

    // Draws the detailed scene for the holiday in a -1..1 coordinate space.
    private void drawColorGlyph(Canvas c, Paint p) {
        // sadeh has no case here and gets the default scene.
        switch (holiday.key) {
            case "nowruz":
                // Two curved brown strokes with small accents, over a large glyph
                TripUtils.setStroke(p, 0xFF8D6E63, 0.05f);
                Path branch = new Path();
                branch.moveTo(1.05f, -0.95f);
                branch.quadTo(0.55f, -0.50f, 0.05f, -0.85f);
                c.drawPath(branch, p);
                // Reusing the path after reset keeps the first stroke from being drawn again.
                branch.reset();
                branch.moveTo(0.80f, -0.75f);
                branch.quadTo(0.90f, -0.35f, 0.80f, -0.10f);
                c.drawPath(branch, p);
                TripUtils.drawIcon(c, p, 1, 0.55f, -0.55f, 0.20f, 0f);
                TripUtils.drawIcon(c, p, 1, 0.20f, -0.78f, 0.15f, 20f);
                TripUtils.drawIcon(c, p, 1, 0.80f, -0.12f, 0.14f, 40f);
                // The large icon is drawn last so it sits over the branches.
                TripUtils.drawIcon(c, p, 0, -0.20f, 0.22f, 0.72f, 0f);
                break;
            case "sizdah-bedar":
                // Green field
                p.setStyle(Paint.Style.FILL); p.setColor(0xFF7CB342);
                c.drawOval(new RectF(-0.96f, 0.50f, 0.96f, 0.98f), p);
                TripUtils.drawIcon(c, p, 5, 0.60f, -0.58f, 0.30f, 0f);
                TripUtils.drawIcon(c, p, 4, -0.40f, -0.52f, 0.32f, 0f);
                // Grass blades in alternating greens
                Path grass = new Path();
                // Nine blades, i from -4 to 4, with even i in the first green; the tip rises
                // toward the centre: i = 0 ends at y -0.60, i = ±4 at -0.36.
                for (int i = -4; i <= 4; i++) {
                    TripUtils.setStroke(p, i % 2 == 0 ? 0xFF43A047 : 0xFF66BB6A, 0.05f);
                    grass.reset();
                    grass.moveTo(i * 0.06f, 0.66f);
                    grass.quadTo(i * 0.01f, 0.20f, i * 0.02f, 0.12f);
                    grass.quadTo(i * 0.05f, -0.20f, i * 0.15f, -0.60f + Math.abs(i) * 0.06f);
                    c.drawPath(grass, p);
                }
                // Red knot with two triangular ends tying the blades
                TripUtils.setFill(p, 0xFFE53935);
                c.drawRoundRect(new RectF(-0.13f, 0.08f, 0.13f, 0.17f), 0.04f, 0.04f, p);
                grass.reset();
                grass.moveTo(0f, 0.12f); grass.lineTo(-0.20f, 0.02f);
                grass.lineTo(-0.20f, 0.22f); grass.close();
                // Both triangles share one path and are filled in one call.
                grass.moveTo(0f, 0.12f); grass.lineTo(0.20f, 0.02f);
                grass.lineTo(0.20f, 0.22f); grass.close();
                c.drawPath(grass, p);
                TripUtils.drawIcon(c, p, 1, -0.70f, 0.72f, 0.10f, 0f);
                TripUtils.drawIcon(c, p, 1, 0.70f, 0.78f, 0.09f, 30f);
                break;
            case "chaharshanbe-suri":
                TripUtils.drawBonfire(c, p, 0.12f, 1.0f);
                TripUtils.drawIcon(c, p, 3, -0.55f, -0.72f, 0.10f, 0f);
                TripUtils.drawIcon(c, p, 3, 0.50f, -0.86f, 0.08f, 20f);
                TripUtils.drawIcon(c, p, 3, 0.12f, -0.97f, 0.06f, 0f);
                TripUtils.drawIcon(c, p, 3, 0.72f, -0.48f, 0.07f, 10f);
                break;
            case "yalda":
                TripUtils.drawIcon(c, p, 15, 0.55f, -0.60f, 0.32f, 0f);
                TripUtils.drawIcon(c, p, 12, -0.20f, -0.80f, 0.10f, 0f);
                TripUtils.drawIcon(c, p, 12, 0.08f, -0.42f, 0.07f, 15f);
                TripUtils.drawIcon(c, p, 12, -0.66f, -0.45f, 0.08f, 30f);
                // The two larger icons come last and are drawn over the small ones.
                TripUtils.drawIcon(c, p, 14, -0.36f, 0.50f, 0.56f, 0f);
                TripUtils.drawIcon(c, p, 13, 0.46f, 0.36f, 0.46f, 0f);
                break;
            case "mehregan":
                TripUtils.drawIcon(c, p, 5, -0.55f, -0.58f, 0.30f, 0f);
                TripUtils.drawIcon(c, p, 8, 0.22f, -0.30f, 0.36f, 32f);
                TripUtils.drawIcon(c, p, 9, 0.62f, 0.20f, 0.30f, -40f);
                TripUtils.drawIcon(c, p, 10, -0.12f, 0.48f, 0.34f, 70f);
                TripUtils.drawIcon(c, p, 8, 0.66f, -0.68f, 0.20f, 12f);
                break;
            case "ferdowsi":
                TripUtils.drawIcon(c, p, 7, -0.10f, 0.38f, 0.78f, 0f);
                TripUtils.drawIcon(c, p, 6, 0.42f, -0.30f, 0.62f, 32f);
                break;
            case "hafez":
                TripUtils.drawIcon(c, p, 11, 0f, 0.05f, 0.58f, 0f);
                TripUtils.drawIcon(c, p, 11, -0.66f, -0.62f, 0.26f, 0f);
                TripUtils.drawIcon(c, p, 11, 0.66f, 0.66f, 0.26f, 0f);
                TripUtils.drawIcon(c, p, 12, 0.66f, -0.62f, 0.16f, 0f);
                break;
            default:
                // Pale ground with scattered glyphs
                p.setStyle(Paint.Style.FILL); p.setColor(0xFFE8EAF6);
                // Ground oval sits lower than the sizdah-bedar field, spanning y 0.64 to 0.98.
                c.drawOval(new RectF(-0.96f, 0.64f, 0.96f, 0.98f), p);
                TripUtils.drawBonfire(c, p, 0.22f, 0.78f);
                TripUtils.drawIcon(c, p, 16, -0.66f, -0.60f, 0.20f, 0f);
                TripUtils.drawIcon(c, p, 16, 0.62f, -0.72f, 0.16f, 15f);
                TripUtils.drawIcon(c, p, 16, 0.78f, -0.08f, 0.12f, 0f);
                TripUtils.drawIcon(c, p, 16, -0.84f, 0.12f, 0.11f, 20f);
                break;
        }
    }

    /**
     * Alpha and filter live on the paint used for drawing the bitmap, so changing them needs no
     * re-render.
     */
    @Override public final void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public final void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * -1 means no intrinsic width, so the drawable takes whatever bounds it is given.
     */
    @Override public final int getIntrinsicWidth() { return -1; }
}
