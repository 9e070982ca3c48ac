package rs.lib.mp.task;

/**
 * Makes a task, on the thread that is to run it.
 */
public interface TaskBuilder {
    Task build();
}
