/*
 * Groups a window-attic house with a for-sale sign and two fence parts, all built with the same
 * maxKelvin value of 245.
 */
package app.landscape.buildings;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class FirstLineHouse4Group extends LandscapePart {
    public WindowAtticHouse house;

    public FirstLineHouse4Group() {
        final float maxKelvin = 245.0f;

        add(house = new WindowAtticHouse("first_line_house_4", maxKelvin));
        house.setVisible(getVisible());

        add(new SnowGroundPart("signForSale", maxKelvin));
        add(new SnowGroundPart("fence10", maxKelvin));
        add(new SnowGroundPart("fence11", maxKelvin));
    }
}
