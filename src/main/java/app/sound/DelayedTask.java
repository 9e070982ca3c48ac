/*
 * Base for deferred work: it holds a mutable delay and an ms value, and subclasses implement run,
 * which receives an isPlaying flag.
 */
package app.sound;

public abstract class DelayedTask {
    private long ms;
    private long delay;

    public DelayedTask(long delay) {
        this.delay = delay;
    }

    public final long getDelay() {
        return this.delay;
    }

    public final long getMs() {
        return this.ms;
    }

    public abstract void run(boolean isPlaying);

    public final void setDelay(long value) {
        this.delay = value;
    }

    public final void setMs(long value) {
        this.ms = value;
    }
}
