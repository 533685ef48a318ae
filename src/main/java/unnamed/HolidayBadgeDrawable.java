/*
 * Draws a background shape overlaid with a repeating pattern of holiday glyphs. The constructor
 * paints four glyphs, chosen from a per-holiday pool, into one square bitmap. That bitmap becomes
 * a repeating shader, tinted through an SRC_IN filter with ViewFactory.primaryColor and faded to
 * the given alpha. draw paints the background, then fills the bounds with the pattern.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class HolidayBadgeDrawable extends Drawable {
    public final GradientDrawable background;
    public final Paint paint = new Paint();

    public HolidayBadgeDrawable(Festival holiday, GradientDrawable background, int size, int alpha) {
        this.background = background;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Glyphs drawn into one tile, which is then repeated over the bounds
        // and tinted with the primary color.
        int[] pool;
        // Each pool holds four icon indices for TripUtils.drawIcon, one per layout slot; unknown
        // keys get the default pool.
        switch (holiday.key) {
            case "nowruz": pool = new int[]{0, 1, 1, 0}; break;
            case "sizdah-bedar": pool = new int[]{0, 4, 1, 5}; break;
            case "chaharshanbe-suri": pool = new int[]{2, 3, 3, 2}; break;
            case "yalda": pool = new int[]{12, 13, 15, 12}; break;
            case "mehregan": pool = new int[]{8, 9, 10, 9}; break;
            case "ferdowsi": pool = new int[]{6, 12, 7, 12}; break;
            case "hafez": pool = new int[]{11, 12, 11, 12}; break;
            default: pool = new int[]{16, 2, 16, 16}; break;
        }
        // {x, y, rotation}: position as a fraction of the tile size, rotation in degrees.
        float[][] layout = {
                {0.24f, 0.26f, -14},
                {0.74f, 0.22f, 22},
                {0.48f, 0.64f, -28},
                {0.84f, 0.80f, 12},
        };
        // Glyphs are 8.5% of the tile: drawIcon is called at the origin with unit scale, so this
        // canvas scale sets the size, e.g. 17 px on a 200 px tile.
        float scatterScale = size * 0.085f;
        for (int index = 0; index < layout.length; index++) {
            canvas.save();
            canvas.translate(layout[index][0] * size, layout[index][1] * size);
            canvas.scale(scatterScale, scatterScale);
            // The modulo guards against a shorter pool; the layout's third value is passed as the
            // rotation.
            TripUtils.drawIcon(canvas, iconPaint, pool[index % pool.length], 0f, 0f, 1f, layout[index][2]);
            canvas.restore();
        }
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // SRC_IN keeps the glyphs' alpha and replaces their colour with the primary colour.
        paint.setColorFilter(new PorterDuffColorFilter(ViewFactory.primaryColor, PorterDuff.Mode.SRC_IN));
        paint.setAlpha(alpha);
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // Only the background needs the bounds; the pattern paint uses getBounds directly in draw.
        background.setBounds(bounds);
    }

    @Override
    public final void draw(Canvas canvas) {
        background.draw(canvas);
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    /**
     * Replaces the primary-colour tint set in the constructor.
     */
    @Override
    public final void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
