/*
 * Declares an empty interface with no methods to implement.
 */
package support;

public interface Callback {}
