package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee is never stopped by losing focus.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onFocusChanged(boolean z, int i, Rect rect) {
        // Focus loss is dropped here; only a gain reaches TextView.
        if (z) {
            super.onFocusChanged(z, i, rect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        // Losing window focus is dropped in the same way.
        if (z) {
            super.onWindowFocusChanged(z);
        }
    }

    // Always report focus so the marquee keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }
}
