/*
 * Runs the runnable on the given controller's thread and posts the outcome back to the task's own
 * controller, which then fails or completes the task.
 */
package rs.lib.mp.task;

import app.common.Task2;
import kotlin.Unit;
import rs.lib.mp.RsError;
import rs.lib.mp.thread.GlThreadController;

/**
 * Runs a runnable on another thread, then finishes on its own thread; an exception from the
 * runnable fails the task.
 */
public class RunnableTask extends Task {
    private final GlThreadController thread;
    private final Task2 runnable;

    public RunnableTask(GlThreadController thread, Task2 runnable) {
        this.thread = thread;
        this.runnable = runnable;
    }

    @Override
    protected void doStart() {
        // Read at start, so the reply goes to the controller the task had then.
        GlThreadController home = getThreadController();
        thread.post(() -> {
            RsError error = null;
            try {
                runnable.run();
            } catch (RuntimeException e) {
                error = new RsError(e, e.getMessage());
            }
            // A final copy, since the lambda can capture only effectively final locals.
            RsError result = error;
            home.post(() -> {
                if (result != null) {
                    errorFinish(result);
                } else {
                    done();
                }
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }
}
