/*
 * Builds one snow-covered ground layer per MountainHeights entry, named mountain1 to mountain8,
 * each with snow in winter and its height as parallax distance.
 */
package app.station;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class MountainLandscape extends LandscapePart {
    public MountainLandscape() {
        super();
        int index = 0;
        for (float height : MountainHeights.getHeights()) {
            // Incremented before use so ids start at 1.
            index++;

            String id = "mountain" + index;
            SnowGroundPart part = new SnowGroundPart(id, height);
            part.snowInWinter = true;
            part.setParallaxDistance(height / 1.0f);
            add(part);
        }
    }
}
