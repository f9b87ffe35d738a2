/*
 * Holds a task runner and a time unit, both fixed at construction and exposed as public final
 * fields.
 */
package connection;

import java.util.concurrent.TimeUnit;

import concurrent.TaskRunner;

public final class ConnectionPool {
    public final TaskRunner taskRunner;
    public final TimeUnit timeUnit;

    public ConnectionPool(TaskRunner taskRunner, TimeUnit timeUnit) {
        this.taskRunner = taskRunner;
        this.timeUnit = timeUnit;
    }
}
