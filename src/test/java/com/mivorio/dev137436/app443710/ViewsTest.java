package com.mivorio.dev137436.app443710;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFitsDrawableInsideAnchorShare() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.aspectAnchor, "@id/podcast_pref_content")
                .addAttribute(R.attr.aspectRatioX, "0.5")
                .build());
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.podcast_pref_content);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        anchor.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // limits 400x400 shrink to the anchor's 150x300: scale 0.75
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewAppliesTintAttribute() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void bottomBannerSlidesAwayOnlyWhenAnimationsAreOn() {
        View shown = showBanner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.GONE, shown.getVisibility());

        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        View still = showBanner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.VISIBLE, still.getVisibility());
    }

    @Test
    public void interstitialOnCloseRunsActionOnceOnDismissOnly() {
        TestInterstitial helper = new TestInterstitial();
        final int[] runs = {0};
        assertTrue(helper.show(activity, new Runnable() {
            public void run() { runs[0]++; }
        }));
        helper.handleFailed();
        assertEquals(0, runs[0]);
        helper.handleDismissed();
        helper.handleDismissed();
        assertEquals(1, runs[0]);
    }

    @Test
    public void webViewDraggedAtItsTopReportsNothingConsumed() {
        final int[] reported = {-1, 0};
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                reported[0] = dyConsumed;
                reported[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 140, 0));  // 40 px down at the top
        assertEquals(0, reported[0]);
        assertEquals(-40, reported[1]);
    }

    private View showBanner() {
        FrameLayout container = new FrameLayout(activity);
        SlideInBanner banner = new SlideInBanner() {
            protected boolean canShow() { return true; }
            protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
            protected boolean onViewReady(Activity a, View v) { return true; }
        };
        assertTrue(banner.show(activity, container, BannerSettings.Position.BOTTOM));
        return container.getChildAt(0);
    }

    static class TestInterstitial extends InterstitialHelperBase {
        protected int getState() { return AdState.ON_CLOSE; }
        protected boolean isReady(Activity activity) { return true; }
        protected boolean isAvailable() { return true; }
        protected boolean canShow(Activity activity) { return true; }
    }
}
