/*
 * Declares an empty interface with no methods to implement.
 */
package org.apache.cordova;

public interface h0_2 {}
