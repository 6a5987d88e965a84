/*
 * Application subclass that enables MultiDex while the base context attaches. In onCreate it
 * disables leak watching, stores the resources and application context in static fields, and
 * forces the startup singletons in a fixed order.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so classes in secondary dex files are loadable during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Force the singletons to be created at startup
        EagerSingleton eagerSingleton = EagerSingleton.Holder.INSTANCE;
        ActivityTracker.initialize();
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
    }
}
