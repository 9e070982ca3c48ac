package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Starts a task and waits for it at most timeoutMs. When the time is up this task finishes with
 * timedOut set, and the task goes on by itself; when the task finishes first, this one finishes
 * with its error or cancellation.
 */
public class TimeoutTask extends Task {
    public final Signal<Object> onTimeoutSignal = new Signal<>();
    private final long timeoutMs;
    private final Task task;
    private boolean timedOut;
    private boolean enabled = true;
    private boolean startsTask = true;

    private final Function0<Unit> onTimeout = () -> {
        if (isRunning()) {
            timedOut = true;
            onTimeoutSignal.dispatch(new TaskEvent(this, "timeout"));
            done();
        }
        return Unit.INSTANCE;
    };

    private final EventListener<TaskEvent> onTaskFinish = e -> finishAs(e.getTask());

    public TimeoutTask(long timeoutMs, Task task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    /**
     * A disabled one waits for the task without a time limit.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * False for a task that its owner starts by itself later (a purge that waits for the running
     * file tasks): this one then only waits for it.
     */
    public boolean getStartsTask() {
        return startsTask;
    }

    public void setStartsTask(boolean value) {
        startsTask = value;
    }

    public boolean getTimedOut() {
        return timedOut;
    }

    @Override
    protected void doStart() {
        timedOut = false;
        task.onFinishSignal.addListener(onTaskFinish);
        if (startsTask && !task.isRunning()) task.start();
        if (isRunning() && enabled) getThreadController().postDelayed(onTimeout, timeoutMs);
    }

    @Override
    protected void doCancel() {
        if (task.isRunning()) task.cancel();
    }

    @Override
    protected void doFinish() {
        task.onFinishSignal.removeListener(onTaskFinish);
        getThreadController().removeCallback(onTimeout);
    }
}
