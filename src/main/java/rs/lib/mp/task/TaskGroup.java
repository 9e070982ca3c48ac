package rs.lib.mp.task;

/**
 * A group of tasks that run side by side.
 */
public class TaskGroup extends CompositeTask {
}
