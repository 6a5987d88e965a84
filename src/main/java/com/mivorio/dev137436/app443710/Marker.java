/*
 * Declares an empty interface with no methods.
 */
package com.mivorio.dev137436.app443710;

public interface Marker {

}
