/*
 * Refreshes a pole's display children on each update. The "body_mc" child is tinted for the part's
 * distance. The "light_mc" child is shown only when the context reports night, and only then gets
 * the "light" distance tint.
 */
package app.landscape;

import app.common.Log2;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class PolePart extends SnowGroundPart {
    @Override
    protected void doUpdate() {
        boolean isNightCached = this.getContext().isNight();
        DisplayObject lightChild = this.getContainer().getChildByNameOrNull("light_mc");
        DisplayObject bodyChild = this.getContainer().getChildByNameOrNull("body_mc");
        // A missing body ends the update after logging, so the light's visibility is not touched
        // in that case either.
        if (bodyChild == null) {
            Log2.logError("Pole body missing, path=" + this.path);
            return;
        }
        this.setDistanceColorTransform(bodyChild, this.getDistance());
        if (lightChild == null) {
            return;
        }
        lightChild.setVisible(isNightCached);
        // By day the light is hidden, so there is no point tinting it.
        if (!isNightCached) {
            return;
        }
        this.setDistanceColorTransform(lightChild, this.getDistance(), "light");
    }

    public PolePart(float distance, String name) {
        super(name, distance);
    }
}
