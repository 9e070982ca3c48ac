/*
 * Color quad sized at construction that also carries a scale value and an enabled flag. The
 * setters only store them; scale is 0 and enabled is false until set.
 */
package landscape;

import rs.lib.mp.pixi.ColorQuad;

public final class ScalableView extends ColorQuad {
    private float scale;
    private boolean enabled;

    public ScalableView(float width, float height) {
        setSize(width, height);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final float getScale2() {
        return this.scale;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setScale2(float scale) {
        this.scale = scale;
    }
}
