package app.sound;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.GlThreadController;
import rs.lib.mp.thread.ThreadControllerRegistry;

/**
 * A timer that ticks every delay milliseconds on the thread controller of the thread that made
 * it. With a repeatCount above 0 it stops by itself after that many ticks; 0 repeats until
 * stopped.
 */
public class DelayTimer {
    public final Signal<Event> onTick = new Signal<>();
    /**
     * The same signal as onTick.
     */
    public final Signal<Event> event = onTick;
    /**
     * The same signal as onTick: fires each time the delay has run out.
     */
    public final Signal<Event> onComplete = onTick;
    /**
     * A tag the timer's owner keeps with it, such as the step its next tick starts.
     */
    public String state;

    private long delay;
    private int repeatCount;
    private int tickCount;
    private boolean running;
    private boolean enabled = true;
    private final GlThreadController threadController;
    private final Function0<Unit> tick = () -> {
        onTimer();
        return Unit.INSTANCE;
    };

    public DelayTimer(long delay) {
        this(delay, 0);
    }

    public DelayTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        GlThreadController controller = ThreadControllerRegistry.getCurrentController();
        threadController = controller != null ? controller : ThreadControllerRegistry.mainThreadController;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * A running timer waits the new delay from now.
     */
    public void setDelay(long delay) {
        this.delay = delay;
        restart();
    }

    /**
     * Milliseconds between two ticks, the delay.
     */
    public long getDeltaMs() {
        return delay;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) return;
        if (repeatCount > 0 && tickCount >= repeatCount) return;
        running = true;
        if (enabled) threadController.postDelayed(tick, delay);
    }

    public void stop() {
        if (!running) return;
        running = false;
        threadController.removeCallback(tick);
    }

    /**
     * Starts or stops the timer.
     */
    public void setRunning(boolean value) {
        if (value) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Clears the tick count, so all the repeats run again; a running timer waits its whole delay
     * from now.
     */
    public void reset() {
        tickCount = 0;
        restart();
    }

    /**
     * A disabled timer keeps its running state but does not tick; enabling it again waits the
     * whole delay.
     */
    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (!running) return;
        if (value) {
            threadController.postDelayed(tick, delay);
        } else {
            threadController.removeCallback(tick);
        }
    }

    private void restart() {
        if (!running || !enabled) return;
        threadController.removeCallback(tick);
        threadController.postDelayed(tick, delay);
    }

    public void dispose() {
        stop();
        onTick.removeAll();
    }

    private void onTimer() {
        if (!running) return;
        tickCount++;
        boolean last = repeatCount > 0 && tickCount >= repeatCount;
        if (last) {
            running = false;
        } else {
            threadController.postDelayed(tick, delay);
        }
        onTick.dispatch(new Event("tick"));
    }
}
