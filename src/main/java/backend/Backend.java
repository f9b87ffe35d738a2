/*
 * Empty interface with no methods, usable only as a marker type.
 */
package backend;

public interface Backend {}
