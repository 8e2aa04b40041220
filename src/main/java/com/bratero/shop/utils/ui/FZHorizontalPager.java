/*
 * Lays its pages side by side, each as wide and tall as the pager, and shows one page by scrolling
 * to currentScreen * width. setNbChild must come before setOnScreenSwitchListener, which asks the
 * listener to build that many pages. onInterceptTouchEvent takes over a gesture once the finger
 * moves past the touch slop horizontally. onTouchEvent then drags the scroll within bounds, and on
 * release it snaps to a neighbouring page chosen by speed or distance. Scroller animates the snap
 * through computeScroll.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, one screen wide each, that the user swipes horizontally. Its listener
 * builds the pages and is told when one leaves and when one is shown.
 */
public class FZHorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        /** The page at position leaves the screen. */
        void onExitView(int position, View convertView);

        /** The page at position is shown. */
        void onDisplayView(int position, View convertView);

        /** Builds the page at position. */
        View getView(int position, View convertView);
    }

    /**
     * In pixels per second, matching the velocity computed per 1000 ms on release.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private OnScreenSwitchListener listener;
    /**
     * The page in view; clamped to 0 through nbChild - 1 once the pages are built.
     */
    private int currentScreen;
    /**
     * Set by setNbChild; it bounds the pages built, the clamping and the largest scroll.
     */
    private int nbChild;
    private float downX;
    private float lastX;
    /**
     * Set once a move passes the slop, so that interception returns true; cleared on down and on
     * release.
     */
    private boolean dragging;

    public FZHorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @param screen the page to show first
     * @param count the number of pages
     */
    public void setNbChild(int screen, int count) {
        // Nothing is built here; the count takes effect at the next setOnScreenSwitchListener.
        nbChild = count;
        currentScreen = screen;
    }

    /**
     * Sets the listener, which builds the pages, and shows the page screen.
     */
    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener, int screen) {
        listener = onScreenSwitchListener;
        // The old pages are removed first, so that calling again does not add a second set.
        removeAllViews();
        for (int i = 0; i < nbChild; i++) {
            addView(listener.getView(i, null));
        }
        // With 3 pages, screen 5 gives 2. With 0 pages, max(0, min(5, -1)) gives 0.
        currentScreen = clamp(screen);
        // getWidth may still be 0 before layout; onSizeChanged then scrolls to the right page.
        scrollTo(currentScreen * getWidth(), 0);
        // With no pages there is no child to show.
        if (nbChild > 0) {
            listener.onDisplayView(currentScreen, getChildAt(currentScreen));
        }
    }

    private int clamp(int screen) {
        return Math.max(0, Math.min(screen, nbChild - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child gets exactly the pager's measured size, whatever its own layout parameters
        // ask.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i starts at i * width; with a width of 1080, page 2 spans 2160 to 3240.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same page in view after the first layout or a resize.
        scrollTo(currentScreen * w, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with its own origin and without dragging.
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts, so vertical moves and taps stay with the child
                // pages.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker lasts one gesture; it is recycled and cleared on release.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a snap stops the animation where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive dx, which scrolls toward the next page.
                int dx = (int) (lastX - ev.getX());
                lastX = ev.getX();
                // The scroll of the last page; with 3 pages 1080 wide it is 2160.
                int max = Math.max(0, (nbChild - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                int target;
                // A positive velocity means the finger moves right, toward the previous page. A
                // fling faster than 600 px/s or a drag beyond half the width decides; with a width
                // of 1080, a 600 px drag to the right goes back.
                if (velocity > SNAP_VELOCITY || (ev.getX() - downX) > getWidth() / 2f) {
                    target = currentScreen - 1;
                } else if (velocity < -SNAP_VELOCITY || (downX - ev.getX()) > getWidth() / 2f) {
                    target = currentScreen + 1;
                } else {
                    target = currentScreen;
                }
                // snapToScreen clamps the target, so moving back on the first page stays there.
                snapToScreen(target);
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
            default:
                break;
        }
        // Every event is consumed, so touches that reach here never pass to the parents.
        return true;
    }

    /**
     * Scrolls to the page screen, telling the listener when the page changes.
     */
    private void snapToScreen(int screen) {
        int target = clamp(screen);
        // The listener hears of a change only. onExitView gets the old page before currentScreen
        // changes, and onDisplayView gets the new one.
        if (target != currentScreen && listener != null) {
            listener.onExitView(currentScreen, getChildAt(currentScreen));
            currentScreen = target;
            listener.onDisplayView(currentScreen, getChildAt(currentScreen));
        }
        // The remaining distance; the duration in milliseconds equals its length in pixels, so 540
        // px takes 540 ms.
        int dx = currentScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
        // Redrawing triggers computeScroll, which drives the animation.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves the scroll one step and asks for another frame until the scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
