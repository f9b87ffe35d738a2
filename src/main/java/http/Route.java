/*
 * Declares an empty route type with no state or behavior.
 */
package http;

public class Route {}
