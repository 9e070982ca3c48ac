/*
 * Posts one finish callback on the thread controller at start, delayMs later; cancel removes it so
 * done never runs.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Finishes delayMs after it starts.
 */
public class DelayTask extends Task {
    private final long delayMs;
    /**
     * One instance, so doCancel removes the very callback that was posted.
     */
    private final Function0<Unit> finish = () -> {
        done();
        return Unit.INSTANCE;
    };

    public DelayTask(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    protected void doStart() {
        getThreadController().postDelayed(finish, delayMs);
    }

    @Override
    protected void doCancel() {
        getThreadController().removeCallback(finish);
    }
}
