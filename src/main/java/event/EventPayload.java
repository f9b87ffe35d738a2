/*
 * Declares an empty payload type with no fields or behavior.
 */
package event;

public class EventPayload {}
