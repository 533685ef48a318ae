/*
 * Shrinks its single child so that content taller than the frame still fits. onMeasure measures
 * the child at the frame's size and asks measureHeight for the child's natural height. It derives
 * scale from those two heights and measures the child again at the frame size divided by scale.
 * onLayout then places the child at that enlarged size and scales it back down around its top-left
 * corner. The scale field carries the value from the latest onMeasure to onLayout, so layout has
 * to follow measure.
 */
package com.torbemex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class FitFrame extends ViewGroup {
    /**
     * Visual scale applied to the child. It is 1 when the child fits, and once a bounded height is
     * given it is never below 0.72.
     */
    public float scale = 1f;

    public FitFrame(Context context) {
        super(context);
    }

    /**
     * Estimates the height a view wants, whatever height it was just given. Only a positive
     * explicit height is taken as is, since MATCH_PARENT and WRAP_CONTENT are negative.
     * LinearLayouts are summed recursively, and any other view is remeasured at its current width
     * with an unbounded height.
     */
    public static int measureHeight(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && layoutParams.height > 0) return layoutParams.height;
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            boolean vertical = linearLayout.getOrientation() == LinearLayout.VERTICAL;
            int height = 0;
            for (int i = 0; i < linearLayout.getChildCount(); ++i) {
                View child = linearLayout.getChildAt(i);
                if (child.getVisibility() == View.GONE) continue;
                int childHeight = measureHeight(child);
                if (child.getLayoutParams() instanceof MarginLayoutParams) {
                    MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
                    childHeight += margins.topMargin + margins.bottomMargin;
                }
                // Vertical layouts stack their children; horizontal ones take the tallest child.
                if (vertical) height += childHeight;
                else height = Math.max(height, childHeight);
            }
            return Math.max(linearLayout.getMinimumHeight(), height + linearLayout.getPaddingTop() + linearLayout.getPaddingBottom());
        }
        view.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(view.getMinimumHeight(), view.getMeasuredHeight());
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) return;
        View child = getChildAt(0);
        // The child is laid out at its own measured size, which is larger than the frame when
        // scale is below 1. The top-left pivot shrinks it toward the origin.
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // This first pass gives the child a measured width, which the fallback in
            // measureHeight reads.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int childHeight = measureHeight(child);
            // Example: a height of 900 and a natural height of 1200 give 0.75, so the child is
            // then measured 1200 tall and drawn at 0.75 to fill 900. A ratio below 0.72 is held at
            // 0.72.
            scale = childHeight <= height || childHeight <= 0 ? 1f : Math.max(0.72f, (float) height / childHeight);
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(width / scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(height / scale), MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            return;
        }
        // With an unbounded height the child keeps its natural height, and the frame takes that
        // height.
        if (child != null) child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        scale = 1f;
        setMeasuredDimension(width, child != null ? child.getMeasuredHeight() : 0);
    }
}
