/*
 * Tests whether the bit with value 8 is set in an int of flags.
 */
package com.mivorio.dev137436.app443710;

public final class FlagUtils {

    public static boolean isStateFlagSet(int flags) {
        return (flags & 8) != 0;
    }
}
