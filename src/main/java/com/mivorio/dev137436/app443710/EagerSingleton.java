/*
 * The JVM builds INSTANCE once, thread-safely, when Holder is initialised; the private constructor
 * allows no other instance.
 */
package com.mivorio.dev137436.app443710;

/**
 * Created once, when Holder is first read; MivorioApplication reads it at startup.
 */
public final class EagerSingleton {

    private EagerSingleton() {
    }

    public static final class Holder {
        public static final EagerSingleton INSTANCE = new EagerSingleton();
    }
}
