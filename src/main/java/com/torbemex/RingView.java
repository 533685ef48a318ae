package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Score ring: a full faint track, an arc of value / 100 of the circle from the top in the score's
 * colour, and the label centred inside. Used for the drive score on the trip panel and in the
 * trip list.
 */
public final class RingView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    /** Stroke width, and the smallest size the label may shrink to, in px. */
    public final float strokeWidth;
    public final float minTextSize;
    public double value;
    public String label = "";

    /**
     * strokeDp is the ring's stroke width in dp, textSp the label size in sp and minTextSp the
     * smallest size, in sp, the label shrinks to when it is too wide for the ring.
     */
    public RingView(Context context, float strokeDp, int textSp, int minTextSp) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        strokeWidth = strokeDp * density;
        minTextSize = minTextSp * scaledDensity;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ViewFactory.whiteWithAlpha(19));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ViewFactory.primaryColor);
        textPaint.setTypeface(AppUtils.getBoldTypeface());
        textPaint.setTextSize(textSp * scaledDensity);
        textPaint.setColor(ViewFactory.accentLight);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the score (0..100), its label and its colour, and redraws when one of them changed. */
    public final void setValue(double score, String text, int color) {
        if (score == value && text.equals(label) && color == arcPaint.getColor()) return;
        value = score;
        label = text;
        arcPaint.setColor(color);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // The ring fits the smaller side, less half the stroke on each side.
        float radius = Math.min(width, height) / 2f - strokeWidth / 2f;
        if (radius <= 0) return;
        float cx = width / 2f, cy = height / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, trackPaint);
        float sweep = (float) (Math.max(0, Math.min(100, value)) / 100d * 360d);
        if (sweep > 0) canvas.drawArc(oval, -90f, sweep, false, arcPaint);
        // Shrinks the label to fit inside the ring, but not below the smallest size.
        float size = textPaint.getTextSize();
        float textWidth = textPaint.measureText(label);
        float room = radius * 2f - strokeWidth * 2f;
        if (textWidth > room && textWidth > 0)
            textPaint.setTextSize(Math.max(minTextSize, size * room / textWidth));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(label, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        textPaint.setTextSize(size);
    }
}
