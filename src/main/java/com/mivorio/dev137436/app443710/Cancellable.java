/*
 * Declares one cancel operation that takes an interrupt-if-running flag and returns a boolean.
 */
package com.mivorio.dev137436.app443710;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
