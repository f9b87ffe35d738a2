/*
 * Holds one shared TaskRunner, reachable through the static INSTANCE field.
 */
package concurrent;

public final class TaskRunner {
    public static final TaskRunner INSTANCE = new TaskRunner();
}
