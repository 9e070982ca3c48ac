package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.thread.GlThreadController;

/**
 * Builds a task on another thread and runs it there; this task finishes on its own thread when
 * that one has finished, with its error or cancellation.
 */
public class ThreadTask extends Task {
    private final GlThreadController thread;
    private final TaskBuilder builder;
    private volatile Task task;

    public ThreadTask(GlThreadController thread, TaskBuilder builder) {
        this.thread = thread;
        this.builder = builder;
    }

    /**
     * The task built on the other thread, once it has been built.
     */
    public Task getTask() {
        return task;
    }

    @Override
    protected void doStart() {
        GlThreadController home = getThreadController();
        thread.post(() -> {
            // cancelled before the other thread got to it: nothing is built
            if (isCancelled()) return Unit.INSTANCE;
            Task t = builder.build();
            task = t;
            t.onFinishSignal.addListener(e -> home.post(() -> {
                finishAs(t);
                return Unit.INSTANCE;
            }));
            t.start();
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void doCancel() {
        Task t = task;
        if (t == null) return;
        thread.post(() -> {
            t.cancel();
            return Unit.INSTANCE;
        });
    }
}
