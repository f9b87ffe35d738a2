package store;

import sync.SectionRunner;
import task.SendTask;

/**
 * The executor that takes the send tasks.
 */
public interface EventStore extends SectionRunner {
    void schedule(SendTask task);
}
