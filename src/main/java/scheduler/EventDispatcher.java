package scheduler;

import java.util.logging.Logger;

import backend.Backend;
import sync.SectionRunner;

/**
 * Sends events through the backend their request names, on its executor.
 */
public class EventDispatcher {
    public static final Logger log = Logger.getLogger(EventDispatcher.class.getName());

    public final Backends backends;
    public final SectionRunner executor;

    public EventDispatcher(Backends backends, SectionRunner executor) {
        this.backends = backends;
        this.executor = executor;
    }

    /**
     * The registered backends by name; null for a name nobody registered.
     */
    public interface Backends {
        Backend lookup(String name);
    }
}
