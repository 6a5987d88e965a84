/*
 * Checks the app's custom views and helpers one behaviour at a time, each inside a plain Activity.
 * Views are built directly from attribute sets, or with private fields swapped by reflection. The
 * tests then drive measure, layout, touch events or main-looper time by hand and check measured
 * sizes, filters, visibility, callback counts or the bounds where dividers are drawn. The WebView
 * test installs a shadow that records whether each touch event was still live when it arrived.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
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
        // The 200x100 drawable times 0.75 gives 150x75, keeping its 2:1 shape.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewAppliesTintAttribute() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());
        // Expects the tint to be applied in SRC_IN mode with exactly the colour given in the
        // attribute.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void bottomBannerSlidesAwayOnlyWhenAnimationsAreOn() {
        View shown = showBanner();
        // After 21 s of looper time, a banner shown while animations are on has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.GONE, shown.getVisibility());

        // An animator duration scale of 0 turns animations off, and the banner then stays visible
        // for the same 21 s.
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
        // A failure does not run the action, and a second dismiss does not run it again.
        helper.handleFailed();
        assertEquals(0, runs[0]);
        helper.handleDismissed();
        helper.handleDismissed();
        assertEquals(1, runs[0]);
    }

    @Test
    @Config(shadows = WebViewSeeingEvents.class)
    public void webViewDraggedAtItsTopReportsNothingConsumed() {
        // Starts at -1 so the test fails if onNestedScroll is never called.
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
        // The event arguments are down time, event time, action, x, y and meta state, so the
        // finger goes from y 100 to y 140.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 140, 0));  // 40 px down at the top
        assertEquals(0, reported[0]);
        // A 40 px drag downwards is a scroll delta of -40. At the top the WebView consumes none of
        // it and reports all of it as unconsumed.
        assertEquals(-40, reported[1]);
        assertEquals(Arrays.asList(false, false), WebViewSeeingEvents.recycled);  // the WebView got live events
    }

    /** Records whether each event that reaches the WebView had already been recycled. */
    @Implements(WebView.class)
    public static class WebViewSeeingEvents extends ShadowWebView {
        /**
         * Static, so it holds the events from every test in the JVM that goes through this shadow.
         */
        static final List<Boolean> recycled = new ArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean seeTouchEvent(MotionEvent event) {
            // Reads MotionEvent's private mRecycled flag when the event arrives.
            recycled.add(ReflectionHelpers.<Boolean>getField(event, "mRecycled"));
            // Reports every event as handled.
            return true;
        }
    }

    @Test
    public void dividersFillTheSpaceBeforeEachRowButTheFirst() {
        // Twenty rows are enough to fill more than the 300 px list.
        String[] uris = new String[20], types = new String[20];
        Arrays.fill(uris, "tone.wav");
        Arrays.fill(types, "ASSET");
        // The same array is passed for three arguments, so every track uses "tone.wav" in each of
        // them.
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(uris, uris, uris, types).build();
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            final List<Rect> drawn = new ArrayList<>();
            ShapeDrawable divider = new ShapeDrawable() {
                @Override
                public void draw(Canvas canvas) { drawn.add(new Rect(getBounds())); }
            };
            // The width is checked in the horizontal case and the height in the vertical case.
            divider.setIntrinsicWidth(4);
            divider.setIntrinsicHeight(2);
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            // The decoration's divider is swapped by reflection so that every draw records its
            // bounds.
            ReflectionHelpers.setField(decoration, "divider", divider);
            RecyclerView list = new RecyclerView(activity);
            LinearLayoutManager layout = new LinearLayoutManager(activity, orientation, false);
            list.setLayoutManager(layout);
            list.setAdapter(new AudioListAdapter(activity, null, null, playlist, R.layout.audio_list_row_radio87361));
            list.addItemDecoration(decoration);
            list.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
            list.layout(0, 0, 300, 300);
            // In the vertical case the layout manager cannot scroll horizontally, so this call
            // leaves that list as it is.
            list.scrollBy(150, 0);  // a horizontal list's rows are as wide as the list: show two

            decoration.onDraw(new Canvas(), list, null);
            // One divider is expected for each visible row except the first.
            assertEquals(list.getChildCount() - 1, drawn.size());
            for (int i = 0; i < drawn.size(); i++) {
                // The dividers are drawn in child order, so the i-th one belongs to child i+1.
                View row = list.getChildAt(i + 1);
                Rect d = drawn.get(i);
                // The divider must lie in the gap between the row's decorated edge and its own
                // edge, that is, in the space the decoration reserves.
                if (orientation == LinearLayoutManager.VERTICAL)
                    assertTrue(d.height() == 2 && d.top >= layout.getDecoratedTop(row) && d.bottom <= row.getTop());
                else
                    assertTrue(d.width() == 4 && d.left >= layout.getDecoratedLeft(row) && d.right <= row.getLeft());
            }
        }
    }

    private View showBanner() {
        FrameLayout container = new FrameLayout(activity);
        // A minimal banner that always shows, uses a platform layout and accepts its view.
        SlideInBanner banner = new SlideInBanner() {
            protected boolean canShow() { return true; }
            protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
            protected boolean onViewReady(Activity a, View v) { return true; }
        };
        assertTrue(banner.show(activity, container, BannerSettings.Position.BOTTOM));
        // The banner adds its view as the container's first child.
        return container.getChildAt(0);
    }

    static class TestInterstitial extends InterstitialHelperBase {
        /**
         * ON_CLOSE makes the helper run the action when the ad is closed. The other overrides make
         * it always ready to show.
         */
        protected int getState() { return AdState.ON_CLOSE; }
        protected boolean isReady(Activity activity) { return true; }
        protected boolean isAvailable() { return true; }
        protected boolean canShow(Activity activity) { return true; }
    }
}
