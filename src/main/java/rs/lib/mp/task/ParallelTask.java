package rs.lib.mp.task;

/**
 * Children run side by side unless added as "successive".
 */
public class ParallelTask extends CompositeTask {
}
