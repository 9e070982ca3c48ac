package app.theme;

import observable.LandscapeContextDelta;
import text.StringUtils;

/**
 * What changed in a SkyModel since its last dispatch. The lock flag is kept apart from the printed fields.
 */
public final class SkyModelDelta {
    public boolean all;
    public boolean size;
    public boolean mist;
    public LandscapeContextDelta contextDelta;

    private boolean locked;

    @Override
    public String toString() {
        // trimIndent removes the shared leading indent, so each field prints on its own line.
        return StringUtils.trimIndent("\n            all=" + all + "\n            size=" + size + "\n            mist=" + mist
                + "\n            contextDelta...\n            " + contextDelta + "\n            ");
    }

    /**
     * The context's change that this delta carries, null when the sky changed by itself.
     */
    public LandscapeContextDelta getContext() {
        return contextDelta;
    }

    /**
     * The weather changed: the carried context change says so.
     */
    public boolean getWeather() {
        return contextDelta != null && contextDelta.weather;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
