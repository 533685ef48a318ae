/*
 * Passes each frame of a float ValueAnimator to one of two views, chosen by kind when the listener
 * is built. Kind 0 sets a GaugeView's fraction and redraws it. Any other kind sets a SwipePager's
 * offset and applies it.
 */
package com.torbemex;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatedUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public AnimatedUpdateListener(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Every kind other than 0 takes the SwipePager path, so target must be the matching view
        // type or the cast throws.
        switch (this.kind) {
            case 0:
                GaugeView gaugeView = (GaugeView) this.target;
                gaugeView.fraction = ((Float) animation.getAnimatedValue()).floatValue();
                gaugeView.invalidate();
                return;
            default:
                SwipePager swipePager = (SwipePager) this.target;
                swipePager.offset = ((Float) animation.getAnimatedValue()).floatValue();
                swipePager.applyOffset();
                return;
        }
    }
}
