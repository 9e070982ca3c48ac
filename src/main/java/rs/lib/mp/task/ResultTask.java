package rs.lib.mp.task;

/**
 * A task that gives a value once it has finished.
 */
public abstract class ResultTask<T> extends Task {
    public abstract T getResult();
}
