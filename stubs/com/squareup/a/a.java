package com.squareup.a;

/**
 * Stand-in for an outside library class that the application names by its shrunk name and that
 * no served package provides. It holds the one shared instance that MivorioApplication reads.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
