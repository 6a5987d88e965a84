package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    /**
     * Null until onCreate runs.
     */
    private static Context appContext;
    private static Resources resources;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate or any other code loads classes kept in
        // secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Force the singletons to be created at startup
        EagerSingleton analyticDatabase = EagerSingleton.Holder.INSTANCE;
        // Holder initialization runs once, so repeated reads return the same instance.
        EagerSingleton analyticsDao = EagerSingleton.Holder.INSTANCE;
        EagerSingleton eventDatabase = EagerSingleton.Holder.INSTANCE;
        EagerSingleton errorDatabase = EagerSingleton.Holder.INSTANCE;
        ActivityTracker.initialize();
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
        StartupSingleton startupSingletonAgain = StartupSingleton.Holder.INSTANCE;
    }
}
