/*
 * Builds the distantHills_mc landscape part with one snow-ground hill per HillDistances entry,
 * each using that distance for its parallax and showing snow in winter.
 */
package app.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class DistantHillsLandscape extends LandscapePart {
    public DistantHillsLandscape() {
        super("distantHills_mc");
        int count = HillDistances.getDistances().length;
        int index = 0;
        while (index < count) {
            float distance = HillDistances.getDistances()[index];
            // Incrementing before building the name makes names one-based: the first distance,
            // 3000, gives hill1_mc and the fourth gives hill4_mc.
            index++;
            String hillName = "hill" + index + "_mc";
            SnowGroundPart hill = new SnowGroundPart(hillName, distance);
            hill.setParallaxDistance(distance);
            hill.snowInWinter = true;
            add(hill);
        }
    }
}
