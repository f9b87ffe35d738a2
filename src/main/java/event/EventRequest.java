/*
 * Carries the name of the backend a request targets, fixed at construction.
 */
package event;

public class EventRequest {
    public final String backendName;

    public EventRequest(String backendName) {
        this.backendName = backendName;
    }
}
