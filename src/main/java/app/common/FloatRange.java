/*
 * Holds a mutable pair of floats with value equality, a midpoint and random sampling between the
 * two ends.
 */
package app.common;

import random.RandomSource;

public final class FloatRange {
    private float end;
    private float start;

    public FloatRange(float start, float end) {
        setRange(start, end);
    }

    public final void setRange(float start, float end) {
        this.start = start;
        // A NaN end collapses the range to a single point, so (2, NaN) stores start=2 and end=2.
        this.end = Float.isNaN(end) ? start : end;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the other object is a FloatRange with the same start and end under float
        // !=, so NaN in start makes a range unequal even to itself.
        if (!(obj == null || !(obj instanceof FloatRange) || this.start != ((FloatRange) obj).start || this.end != ((FloatRange) obj).end)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (Float.floatToIntBits(this.start) * 31) + Float.floatToIntBits(this.end);
    }

    public final float getCenter() {
        float f = this.start;
        // Takes half the span from start, so (2, 6) gives 2 + 4/2 = 4.
        return f + ((this.end - f) / 2);
    }

    public final float getEnd() {
        return this.end;
    }

    public final float getStart() {
        return this.start;
    }

    public final float sample() {
        // Scales nextFloat from the shared RandomSource.DEFAULT by the span; when end is below
        // start the span is negative and the result moves downward from start.
        return this.start + (RandomSource.DEFAULT.nextFloat() * (this.end - this.start));
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
