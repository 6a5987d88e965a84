/*
 * Runs the app's real AudioService and AudioCacheService inside the test and stands in for the
 * system that binds and starts services. The constructor creates both services, keeps them in a
 * shared map by class name, and registers their binders so the app's bind calls get them. pump
 * then drains the main looper and the queue of started intents, creating any other service on its
 * first start and reusing it after that. await repeats pump until a condition holds or the rounds
 * run out.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the real AudioService and AudioCacheService are bound as the
 * system binds them, and every service the app starts is created and handed its intents.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service is created only once and receives every later intent
     * sent to its class.
     */
    final Map<String, Service> services = new HashMap<>();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceHost() {
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
        // Each intent the app may bind with gets its own registration; the play action is read
        // from the service that was just created.
        bindTo(new Intent("com.mivorio.dev137436.app443710.audio.action.START", null, app, AudioService.class), audio);
        bindTo(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bindTo(new Intent(app, AudioCacheService.class), cache);
    }

    private void bindTo(Intent intent, Service service) {
        // onBind is called once here, and that single binder is handed out for every later bind of
        // the intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the main looper and every service the app started, until nothing more is started. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Lets posted work, including delays of up to 20 ms, run before any started intents are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String type = i.getComponent().getClassName();
            if (i.getAction() == null && type.equals(AudioCacheService.class.getName()))
                continue;  // the bind, recorded as a start
            Service service = services.get(type);
            if (service == null) {
                try {
                    // A class that cannot be loaded ends the test with an AssertionError rather
                    // than skipping the intent.
                    service = Robolectric.buildService((Class<Service>) Class.forName(type)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(type, service);
            }
            // Every delivery uses flags 0 and start id 1.
            service.onStartCommand(i, 0, 1);
            // Idling after each start lets work the service posts run and start further services,
            // which this same loop then picks up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once.
        // Otherwise there are at most 500 rounds, each with at least 10 ms of real sleep, which is
        // about 5 s.
        for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
            pump();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The row's context menu item of the group, or null. */
    static MenuItem rowMenu(Activity activity, View row, int group) {
        // The menu is built fresh on each call and filled by the row's own context-menu callback.
        // The first item whose group matches is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }
}
