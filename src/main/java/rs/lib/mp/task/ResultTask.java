package rs.lib.mp.task;

/**
 * A task that gives a value once it has finished; one that sets none gives null.
 */
public abstract class ResultTask<T> extends Task {
    public T getResult() {
        return null;
    }
}
