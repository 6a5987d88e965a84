/*
 * Extends Cancellable without adding members, so implementers supply only cancel.
 */
package com.mivorio.dev137436.app443710;

public interface CancellableTask extends Cancellable {

}
