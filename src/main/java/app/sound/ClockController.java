package app.sound;

import app.common.DebugFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class ClockController {
    public long lastTime;
    public long delayTime;
    private boolean enabled;
    private DelayTimer timer;
    private Ticker ticker;
    /**
     * Dispatched whenever the delay time is set.
     */
    public Signal<Event> onTick = new Signal<>(false);
    private final Event tickEvent = new Event("tick");

    /**
     * The tick signal (onTick), as the animations name it.
     */
    public Signal<Event> getTickSignal() {
        return onTick;
    }

    /**
     * The time since the last frame in milliseconds (delayTime).
     */
    public long getDeltaMs() {
        return delayTime;
    }

    /**
     * Only the ticker reference is cleared, so the timer field still points at the disposed timer.
     */
    public final void dispose() {
        DelayTimer delayTimer = timer;
        if (delayTimer != null) {
            delayTimer.dispose();
        }

        Ticker ticker = this.ticker;
        if (ticker != null) {
            ticker.dispose();
        }

        this.ticker = null;
    }

    /**
     * The ticker is created lazily and takes the current enabled state, so one made after
     * setEnabled still matches it.
     */
    public final Ticker getPrompt() {
        Ticker ticker = this.ticker;
        if (ticker == null) {
            ticker = new Ticker();
            ticker.setEnabled(this.enabled);

            this.ticker = ticker;
        }
        return ticker;
    }

    /**
     * Same value returns early, so the timer and ticker are not told twice.
     */
    public final void setEnabled(boolean value) {
        if (this.enabled == value) {
            return;
        }

        this.enabled = value;

        DelayTimer delayTimer = this.timer;
        if (delayTimer != null) {
            delayTimer.setEnabled(value);
        }

        Ticker ticker = this.ticker;
        if (ticker != null) {
            ticker.setEnabled(value);
        }
    }

    /**
     * The time of the current frame: the same as lastTime.
     */
    public final long getTime() {
        return lastTime;
    }

    /** Whether the clock runs, so the landscape's time goes on. */
    public final boolean isPlay() {
        return enabled;
    }

    public final void setPlay(boolean value) {
        setEnabled(value);
    }

    /** Stops the clock; setPlay(true) starts it again. */
    public final void stop() {
        setEnabled(false);
    }

    public final void setDelayTime(long intervalMs) {
        // While disabled the delay is stored as 0, whatever interval is passed.
        this.delayTime = enabled ? intervalMs : 0;

        // An event, not null: the Kotlin listeners take a non-null one.
        onTick.dispatch(tickEvent);
        // The prompt ticker runs the delayed tasks scheduled on this clock, once a frame.
        Ticker ticker = this.ticker;
        if (ticker != null) {
            ticker.tick();
        }
    }

    public final void createTimer() {
        float frameDuration = DebugFlags.speed;

        float baseFrameTime = 33.333332f;
        // One frame at about 30 per second, divided by the speed factor. Example: speed 2 gives
        // 33.33 / 2, so 16 ms.
        long intervalMs = (long) (baseFrameTime / frameDuration);

        timer = new DelayTimer(intervalMs);
    }
}
