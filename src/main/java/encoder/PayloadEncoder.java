package encoder;

import backend.Backend;
import event.EventPayload;

/**
 * A backend that encodes payloads before they are sent.
 */
public interface PayloadEncoder extends Backend {
    EventPayload encode(EventPayload payload);
}
