/*
 * Scales the view evenly by a factor that grows linearly with a wheel index and is clamped to
 * MAX_SCALE. The factor is then reduced by SMALL_LAYOUT_FACTOR when setSmallLayout(true) was
 * called. The flag only affects later calls to zoom, so it must be set first.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The hand picture of the size screen: it grows with the size chosen on the wheel, so that the
 * user sees the model's size beside a hand.
 */
public class FZImageZoom extends ImageView {

    private static final float MIN_SCALE = 0.4f;
    private static final float STEP = 0.15f;
    private static final float MAX_SCALE = 1.6f;
    private static final float SMALL_LAYOUT_FACTOR = 0.75f;

    private boolean smallLayout;

    public FZImageZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** On a small screen the hand keeps to a smaller size. */
    public void setSmallLayout(boolean small) {
        smallLayout = small;
    }

    /**
     * Scales the hand to the wheel's position: the first size is the smallest.
     */
    public void zoom(int wheelPosition) {
        // Negative positions count as 0. Position 4 gives 0.4 + 0.6 = 1.0, and from position 8
        // (1.6) on, the scale stays at MAX_SCALE.
        float scale = Math.min(MIN_SCALE + Math.max(wheelPosition, 0) * STEP, MAX_SCALE);
        if (smallLayout) {
            // This is applied after the clamp, so a small layout tops out at 1.2.
            scale *= SMALL_LAYOUT_FACTOR;
        }
        setScaleX(scale);
        setScaleY(scale);
    }
}
