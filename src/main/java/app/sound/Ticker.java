package app.sound;

import java.util.ArrayList;

/**
 * Runs scheduled DelayedTasks once their delay has passed, on each tick(). A task is run with
 * false when it is due, and with true when it is cancelled.
 */
public final class Ticker {
    private final ArrayList<DelayedTask> tasks = new ArrayList<>();
    private boolean enabled = true;

    /**
     * The task becomes due its delay from now.
     */
    public void schedule(DelayedTask task) {
        task.setMs(TimeFormat.now() + task.getDelay());
        tasks.add(task);
    }

    public void cancel(DelayedTask task) {
        if (tasks.remove(task)) task.run(true);
    }

    /**
     * While disabled, due tasks wait for the next tick after it is enabled again.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void tick() {
        if (!enabled) return;
        long now = TimeFormat.now();
        for (DelayedTask task : new ArrayList<>(tasks)) {
            if (task.getMs() <= now && tasks.remove(task)) task.run(false);
        }
    }

    public void dispose() {
        for (DelayedTask task : new ArrayList<>(tasks)) cancel(task);
    }
}
