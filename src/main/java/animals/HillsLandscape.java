/*
 * Builds the "hills" landscape part from HillHeights, adding one snow-covered ground part per
 * distance, with each part placed and parallaxed at that same distance and kept snowy in winter.
 */
package animals;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class HillsLandscape extends LandscapePart {
    public HillsLandscape() {
        super("hills");
        int it = 0;

        for (int length = HillHeights.getHillHeights().length; it < length; ++it) {
            float distance = HillHeights.getHillHeights()[it];
            // Names are numbered from one, so the first distance 800 becomes "hill1" and the
            // eighth becomes "hill8".
            SnowGroundPart part = new SnowGroundPart("hill" + (it + 1), distance);
            part.setParallaxDistance(distance);
            part.snowInWinter = true;
            this.add(part);
        }
    }
}
