package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.EventListener;

/**
 * Starts a task and waits for it at most timeoutMs. When the time is up this task finishes with
 * timedOut set, and the task goes on by itself; when the task finishes first, this one finishes
 * with its error or cancellation.
 */
public class TimeoutTask extends Task {
    private final long timeoutMs;
    private final Task task;
    private boolean timedOut;

    private final Function0<Unit> onTimeout = () -> {
        if (isRunning()) {
            timedOut = true;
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

    public boolean getTimedOut() {
        return timedOut;
    }

    @Override
    protected void doStart() {
        timedOut = false;
        task.onFinishSignal.addListener(onTaskFinish);
        if (!task.isRunning()) task.start();
        if (isRunning()) getThreadController().postDelayed(onTimeout, timeoutMs);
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
