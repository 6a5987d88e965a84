/*
 * Starts the station server, builds the launcher screen, records its visible texts and a PNG, then
 * taps each dashboard row in turn. The first three rows must start the listed screens, and each
 * screen is built from the intent its tap queued. Each radio screen goes through showRadio, which
 * uses one shared ServiceHost to wait until the playlist has expanded, then asks for a live
 * stream's track info while a connection to that stream is held open. The last three rows must
 * only fire view intents, and the server is stopped at the end only if this run started it.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import station.StationServer;

/**
 * The start: runs the station server, launches the manifest's launcher activity, prints the texts
 * on screen and writes target/home.png, then opens each entry as a tap does. Each radio screen
 * prints its rows once its playlist has expanded, writes target/Radio8736x.png and shows the track
 * info of its live stream while a listener has the stream open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {

    @Test
    public void homeScreenListsAndOpensEachEntry() throws Exception {
        // Null when another server already holds the port; the finally block then leaves that
        // server running.
        StationServer stations = startStations();
        try {
            HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
            List<String> texts = show(home, "home");
            System.out.println("On screen: " + texts);
            assertTrue(texts.contains(home.getString(R.string.Radio87361_activity_title)));
            assertTrue(texts.contains(home.getString(R.string.dashboard_market_154602)));

            ServiceHost host = new ServiceHost();
            ListView list = (ListView) home.findViewById(R.id.dashboard_list);
            Class<?>[] screens = {Radio87361.class, Radio87363.class, PodcastPreferences.class};
            // Tapping row i must start screens[i]. getNextStartedActivity pops the intent that the
            // tap queued, and building the screen from that intent hands it the same extras a real
            // tap would.
            for (int i = 0; i < screens.length; i++) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent tapped = shadowOf(home).getNextStartedActivity();
                assertEquals(screens[i].getName(), tapped.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), tapped).setup().get();
                if (screen instanceof PodcastPreferences)
                    System.out.println("PodcastPreferences: " + show(screen, "PodcastPreferences"));
                else
                    showRadio(screen, host);
            }
            // Rows 3 to 5 start no screen here, only an ACTION_VIEW intent whose data is printed.
            for (int i = 3; i < 6; i++) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                System.out.println("Store link: " + started.getData());
            }
        } finally {
            if (stations != null)
                stations.stop();
        }
    }

    /**
     * A BindException means the port is taken, so the test goes on against whatever already
     * listens there.
     */
    private static StationServer startStations() throws IOException {
        try {
            return StationServer.start();
        } catch (BindException e) {
            System.out.println("The station server already runs on port " + StationServer.PORT);
            return null;
        }
    }

    /** Prints the radio screen's rows once its playlist has expanded, then its live stream's track info. */
    private static void showRadio(Activity screen, ServiceHost host) throws Exception {
        String name = screen.getClass().getSimpleName();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter must exist and hold rows, and both managers' flags must be clear, because
        // getAdapter is null until the screen sets one.
        host.await("expanded", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && !Radio87361_PlaylistManager.isLoadingOrExpanding(screen) && !Radio87363_PlaylistManager.isLoadingOrExpanding(screen));
        AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int r = 0; r < adapter.getItemCount(); r++)
            titles.add(((AudioItem) adapter.getItem(r)).title);
        System.out.println(name + " rows: " + titles);
        assertTrue(titles.size() > 4);  // the playlist file's entry became the streams it lists
        show(screen, name);

        // The stream is opened and 44 bytes are read before track info is asked for, so a listener
        // is connected when the dialog is built. Try-with-resources keeps that connection open
        // until the dialog has been checked.
        try (InputStream listener = new URL(((AudioItem) adapter.getItem(0)).uri).openStream()) {
            listener.read(new byte[44]);
            // Picks the first row's context-menu item of group 6, then waits until the latest
            // dialog shows a non-empty shoutcast_text.
            screen.onContextItemSelected(ServiceHost.rowMenu(screen, rows.getChildAt(0), 6));
            host.await("track info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).length() > 0);
            Dialog info = ShadowDialog.getLatestDialog();
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            System.out.println(name + " track info: " + ((TextView) info.findViewById(R.id.title_text)).getText() + "\n" + status);
            // (?s) lets .* span the status's lines. Both counts must start with 1-9, so
            // "Listeners: 1 (1 unique)" passes and a count of 0 fails.
            assertTrue(status, status.matches("(?s).*Listeners: [1-9]\\d* \\([1-9]\\d* unique\\).*"));
            info.dismiss();
        }
    }

    /** Lays the screen out at 480x800, writes target/name.png and returns the texts shown. */
    private static List<String> show(Activity activity, String name) throws IOException {
        // Measuring and laying out the decor view at exactly 480x800 gives every view a size, so
        // the collected texts and the drawn bitmap reflect that layout. The target/ directory must
        // exist, or FileOutputStream throws.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    /**
     * Walks the tree depth first, parents before children. Only each view's own visibility is
     * tested, so a visible TextView under a hidden parent is still listed; Button labels count
     * too, since Button extends TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
