/*
 * Holds a mutable pair of ints with value equality and a hash built from both ends.
 */
package app.common;

public final class IntRange {
    private int end;
    private int start;

    public IntRange(int start, int end) {
        setRange(start, end);
    }

    /**
     * Stores both values as given, so an end below start is kept as is.
     */
    public final void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IntRange) || this.start != ((IntRange) obj).start || this.end != ((IntRange) obj).end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes start and end with the multiplier 31, so (1, 2) gives 31 + 2 = 33. Large values
        // wrap around under int overflow.
        return (this.start * 31) + this.end;
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }

    @Override
    public String toString() {
        // Uses the same text format as FloatRange.toString.
        return "start=" + this.start + ", end=" + this.end;
    }
}
