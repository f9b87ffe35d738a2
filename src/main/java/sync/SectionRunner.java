/*
 * Declares an empty interface with no methods to implement.
 */
package sync;

public interface SectionRunner {}
