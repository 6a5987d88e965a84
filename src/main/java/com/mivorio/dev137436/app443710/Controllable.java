/*
 * Declares an execute action paired with an isReady check, with no behavior here.
 */
package com.mivorio.dev137436.app443710;

public interface Controllable {

    void execute();
    boolean isReady();
}
