package rs.lib.mp.task;

/**
 * A task with nothing to do: it finishes as soon as it starts.
 */
public class EmptyTask extends Task {
    @Override
    protected void doStart() {
        done();
    }
}
