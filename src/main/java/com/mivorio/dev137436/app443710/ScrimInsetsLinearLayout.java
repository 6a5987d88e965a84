/*
 * LinearLayout that stores the system window insets it receives and paints an optional
 * insetForeground drawable over the four inset strips, on top of its children. fitSystemWindows
 * saves the insets, enables drawing when a drawable exists and requests a redraw, after which draw
 * paints the strips. The drawable's callback is bound to this view only while it is attached.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable insetForeground;
    private Rect insets;
    /**
     * One rectangle reused for all four strips, so drawing allocates nothing.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback onInsetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet, defStyle);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        // Reads the attribute declared under the ScrimInsetsFrameLayout styleable, so this layout
        // takes the same XML attribute as the frame version.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            this.insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Drawing stays disabled until insets arrive in fitSystemWindows.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The strips are painted after the children, so they cover the content.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.insetForeground != null) {
            int save = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Example: width 720, height 1280, insets top 50 and bottom 96 give a full-width top
            // strip over 0 to 50 and a bottom strip over 1184 to 1280; the side strips cover only
            // 50 to 1184, so the corners are painted once.
            this.tempRect.set(0, 0, width, this.insets.top);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            this.tempRect.set(0, height - this.insets.bottom, width, height);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            this.tempRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // The insets are copied into a new Rect rather than kept as the caller's object.
        this.insets = new Rect(rect);
        setWillNotDraw(this.insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed, so children don't receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.insetForeground != null) {
            // The drawable can request redraws of this view while attached; the link is removed on
            // detach so it no longer refers to the view.
            this.insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.insetForeground != null) {
            this.insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
        this.onInsetsCallback = onInsetsCallback;
    }
}
