package task;

import event.EventPayload;
import event.EventRequest;
import scheduler.EventDispatcher;

/**
 * One scheduled send: the dispatcher, the request and its encoded payload.
 */
public final class SendTask {
    public final EventDispatcher dispatcher;
    public final EventRequest request;
    public final EventPayload payload;
    public final int type;

    public SendTask(EventDispatcher dispatcher, EventRequest request, EventPayload payload, int type) {
        this.dispatcher = dispatcher;
        this.request = request;
        this.payload = payload;
        this.type = type;
    }
}
