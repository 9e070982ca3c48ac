/*
 * Holds origin details for a moment's weather: source, presence, expiry, update time and error.
 */
package yo.lib.mp.model.weather;

import rs.lib.mp.RsError;

public final class MomentWeatherOriginal {
    public RsError error;
    public boolean have;
    public boolean isExpired;
    public String source;
    public long updateTime;

    /**
     * Resets every field to the values a new instance starts with.
     */
    public final void clear() {
        this.source = null;
        this.have = false;
        this.isExpired = false;
        this.updateTime = 0L;
        this.error = null;
    }

    /**
     * Takes every field of the other; the error object is shared, not duplicated.
     */
    public final void setContent(MomentWeatherOriginal other) {
        this.source = other.source;
        this.have = other.have;
        this.isExpired = other.isExpired;
        this.updateTime = other.updateTime;
        this.error = other.error;
    }

    /**
     * Builds a fresh instance and copies into it through setContent instead of using super.clone,
     * so no Cloneable check applies. Callers must cast the Object result.
     */
    @Override
    public final Object clone() {
        MomentWeatherOriginal original = new MomentWeatherOriginal();
        original.setContent(this);
        return original;
    }
}
