/*
 * Pairs a timestamp with a float value; toString prints both for logging.
 */
package app.sound;

public final class TimeSample {
    public long time;
    public float value;

    public TimeSample(long timestamp, float value) {
        this.time = timestamp;
        this.value = value;
    }

    public String toString() {
        return "time: " + time + ", number=" + value;
    }
}
