package com.torbemex;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import unnamed.ViewFactory;

/**
 * Pages side by side that follow a horizontal drag and snap to the nearest page on release
 * (AnimatedUpdateListener kind 1 drives the snap). Pages run right to left in RTL layouts. A tap
 * without a drag goes to the pager's click listener. Small dots at the bottom show the page.
 */
public final class SwipePager extends FrameLayout {
    /** How far the pages are scrolled, in px from the first page. */
    public float offset;
    /** The page shown, or being snapped to. */
    public int page;
    public final int touchSlop;
    public final float density;
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float downX, downY, downOffset;
    public boolean dragging;
    public ValueAnimator animator;

    public SwipePager(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        // The pages end above the dots.
        setPadding(0, 0, 0, Math.round(16f * density));
    }

    /** Adds a page filling the pager, after the others. */
    public final void addPage(View view) {
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        applyOffset();
    }

    /** Places every page from offset: page i sits i widths along, mirrored in RTL. */
    public final void applyOffset() {
        int width = getWidth();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            float x = i * width - offset;
            getChildAt(i).setTranslationX(rtl ? -x : x);
        }
        invalidate();
    }

    /** Animates to the given page, clamped to the pages there are. */
    public final void snapTo(int target) {
        page = Math.max(0, Math.min(getChildCount() - 1, target));
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, (float) page * getWidth());
        animator.setDuration(250L);
        animator.addUpdateListener(new AnimatedUpdateListener(this, 1));
        animator.start();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same page in view when the width changes.
        offset = (float) page * w;
        applyOffset();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(event);
            default:
                return dragging;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int width = getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(event) && width > 0) {
                    float dx = event.getX() - downX;
                    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) dx = -dx;
                    offset = Math.max(0f, Math.min((getChildCount() - 1) * (float) width, downOffset - dx));
                    applyOffset();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    return true;
                }
                // fall through: a drag snaps the same way on release or cancel
            case MotionEvent.ACTION_CANCEL:
                if (dragging && width > 0) {
                    // A fifth of a page is enough to move on; less falls back.
                    float moved = offset / width - page;
                    snapTo(moved > 0.2f ? page + 1 : moved < -0.2f ? page - 1 : page);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    public final void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        if (animator != null) animator.cancel();
        downOffset = offset;
        dragging = false;
    }

    /** Whether the gesture is a horizontal drag; once it is, the parent may not take it. */
    public final boolean checkDrag(MotionEvent event) {
        if (!dragging) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        int width = getWidth();
        if (count < 2 || width <= 0) return;
        // The dot of the page nearest to the offset is bright, the others faint.
        int shown = Math.round(offset / width);
        float radius = 3f * density;
        float step = 12f * density;
        float y = getHeight() - 8f * density;
        float x0 = (width - (count - 1) * step) / 2f;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == shown ? ViewFactory.whiteWithAlpha(200) : ViewFactory.whiteWithAlpha(60));
            float x = x0 + (rtl ? count - 1 - i : i) * step;
            canvas.drawCircle(x, y, radius, dotPaint);
        }
    }
}
