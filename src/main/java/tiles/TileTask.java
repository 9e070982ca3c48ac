package tiles;

import rs.lib.mp.event.Signal;

/**
 * One unit of tile work run off the main thread: execute() fills the data, sets hasData and
 * completed, then dispatches finished.
 */
public abstract class TileTask<T> {
    public final Signal<Boolean> finished = new Signal<>();
    public boolean hasData = false;
    private T data;
    private boolean completed = false;

    public abstract void execute();

    public T getData() {
        return data;
    }

    public void setData(T value) {
        data = value;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean value) {
        completed = value;
    }

    /** Completed with data. */
    public boolean isSuccess() {
        return completed && hasData;
    }

    public boolean isLoaded() {
        return isSuccess();
    }
}
