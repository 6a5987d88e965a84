/*
 * Copies the canvas's maximum bitmap width and height into the static fields of TextureLimits when
 * this layout first draws on a hardware-accelerated canvas. Both constructors turn drawing on so
 * that onDraw runs at all.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The read is tried only once. On older API levels or a software canvas the limits stay
        // untouched, because drawing is switched off either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // the limits only need to be read on the first draw
        setWillNotDraw(true);
    }
}
