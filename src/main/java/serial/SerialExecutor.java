/*
 * Each command is queued inside a wrapper whose finally step hands the next queued wrapper to the
 * base executor, even when the command throws. The field active holds the wrapper last handed
 * over, or null once the queue runs dry.
 */
package serial;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import executor.GuardedExecutor;

/**
 * Runs its commands one at a time, in order, on a base executor.
 */
public class SerialExecutor implements GuardedExecutor {
    private final Executor baseExecutor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public SerialExecutor(Executor baseExecutor) {
        this.baseExecutor = baseExecutor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        tasks.offer(() -> {
            try {
                command.run();
            } finally {
                scheduleNext();
            }
        });
        // Only an idle executor starts the chain here; otherwise the running wrapper's finally
        // step reaches this command in turn.
        if (active == null) scheduleNext();
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) baseExecutor.execute(active);
    }

    @Override
    public boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
