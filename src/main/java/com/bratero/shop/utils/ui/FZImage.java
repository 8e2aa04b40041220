/*
 * Shows a bitmap and, until a non-null one is set, draws a gray 270-degree arc that turns
 * STEP_DEGREES on every redraw, posting the next redraw FRAME_MS later. setImageBitmap sets the
 * loaded flag that onDraw checks. The angle field carries the rotation from one frame to the next.
 * setProgressMargin sizes the arc's square, and setHeight sizes the view.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView for the images that FZImageCache loads: it shows a turning progress arc until its
 * bitmap is set.
 */
public class FZImage extends ImageView {

    /**
     * 36 frames make a full turn, which takes about 1.08 s at FRAME_MS.
     */
    private static final int STEP_DEGREES = 10;
    private static final long FRAME_MS = 30;

    private boolean loaded;
    private int progressMargin;
    private int angle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public FZImage(Context context) {
        super(context);
        init();
    }

    public FZImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.GRAY);
    }

    /** The space between the view's edges and the progress arc, in pixels. */
    public void setProgressMargin(int margin) {
        progressMargin = margin;
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view without layout params, for example one not yet added to a parent, gets only the
        // minimum height.
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
        setMinimumHeight(height);
    }

    /** Whether the bitmap has been set. */
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the flag, so the next onDraw starts the arc again.
        loaded = bm != null;
        super.setImageBitmap(bm);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            // The arc's square is the shorter side less the margin on both sides. A 200 x 100 view
            // with margin 10 gives size 80, placed at left 60 and top 10.
            int size = Math.min(getWidth(), getHeight()) - 2 * progressMargin;
            if (size > 0) {
                float left = (getWidth() - size) / 2f;
                float top = (getHeight() - size) / 2f;
                arc.set(left, top, left + size, top + size);
                canvas.drawArc(arc, angle, 270, false, paint);
                // The modulo keeps angle in 0..350.
                angle = (angle + STEP_DEGREES) % 360;
            }
            // This is posted even when the view is too small for an arc, so the loop keeps running
            // until a bitmap arrives.
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
