/*
 * A WebView that acts as a support-library nested-scrolling child, so that a nested-scrolling
 * parent can take vertical drag distance before and after the page scrolls. Every
 * NestedScrollingChild method delegates to one NestedScrollingChildHelper, fixed to the touch
 * scroll type. onTouchEvent starts a vertical nested scroll on down and sends pre-scroll and
 * scroll on each move. It stops on up, on cancel, or when a pointer is added or lifted.
 * nestedYOffset sums how far the view has moved in the window during the current gesture and is
 * reset on each down.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * This is the previous touch Y. It is adjusted by the view's shift in the window so that
     * movement of the view itself is not counted as finger movement.
     */
    private int lastTouchY;
    private int nestedYOffset;
    /**
     * These arrays are reused on every move and filled by the helper: offsetInWindow[1] is how far
     * this view moved on screen, and consumed[1] is the distance the parent took during
     * pre-scroll.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];
    private android.support.v4.view.NestedScrollingChildHelper nestedHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        // The helper must exist before setNestedScrollingEnabled runs, since that override
        // delegates to it.
        nestedHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent(android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // The copy is taken before the offset below is applied, so the move case shifts it only by
        // this move's window offsets. It is recycled at the end for every action.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // Y is read before offsetLocation, so deltas use the raw position, while the down and up
        // calls to super see the event shifted by nestedYOffset.
        int yEvent = (int) event.getY();
        event.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = yEvent;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up. For example, lastTouchY 300 and
                // yEvent 260 give 40; if the parent consumes 15 in pre-scroll, 25 is left for the
                // page.
                int deltaY = lastTouchY - yEvent;
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedYOffset += offsetInWindow[1];
                }
                int oldY = getScrollY();
                lastTouchY = yEvent - offsetInWindow[1];
                // Only the top edge is clamped. At scrollY 10 with deltaY -25, newScrollY is 0,
                // dyConsumed is -10, and the remaining -15 is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastTouchY -= offsetInWindow[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedYOffset += offsetInWindow[1];
                }

                result = super.onTouchEvent(trackedEvent);
                break;

            // Actions not listed here never reach the WebView and return false.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
        }

        // Recycled only after the WebView has read it, whatever the action.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes, android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll(android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }
}
