/*
 * Builds the cafe scene as one landscape part: a garland house named "cafe" followed by chairs and
 * tables as snow-ground parts, all given the same maxKelvin value of 245.
 */
package app.landscape.buildings;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class CafeGroup extends LandscapePart {
    public GarlandHouse cafe;

    public CafeGroup() {
        final float maxKelvin = 245.0f;

        add(cafe = new GarlandHouse("cafe", maxKelvin));

        // The house takes the group's visibility as it stands at construction time.
        cafe.setVisible(getVisible());

        add(new SnowGroundPart("cafeChair1", maxKelvin));
        add(new SnowGroundPart("cafeChair2", maxKelvin));
        add(new SnowGroundPart("cafeTable1", maxKelvin));
        add(new SnowGroundPart("cafeChair3", maxKelvin));
        add(new SnowGroundPart("cafeChair4", maxKelvin));
        add(new SnowGroundPart("cafeTable2", maxKelvin));
    }
}
