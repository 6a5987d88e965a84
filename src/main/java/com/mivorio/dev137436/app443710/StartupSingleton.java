/*
 * The private constructor leaves Holder.INSTANCE as the only instance, and class initialization
 * builds it once even if first reads race.
 */
package com.mivorio.dev137436.app443710;

/**
 * Created once, when Holder is first read; MivorioApplication reads it at startup.
 */
public final class StartupSingleton {

    private StartupSingleton() {
    }

    public static final class Holder {
        public static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
