/*
 * Groups a living house with the bush, fence and thuya parts around it into one landscape part,
 * passing each the value 245.
 */
package app.landscape.buildings;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class FirstLineHouse1Group extends LandscapePart {
    /**
     * Created at field initialisation, so it exists before the constructor adds it and copies the
     * group's visibility onto it.
     */
    public final LivingHouse house = new LivingHouse("first_line_house_1", 245.0f);

    public FirstLineHouse1Group() {
        add(house);
        house.setVisible(getVisible());
        add(new SnowGroundPart("bush1", 245.0f));
        add(new SnowGroundPart("fence1", 245.0f));
        add(new SnowGroundPart("thuya1", 245.0f));
        add(new SnowGroundPart("thuya2", 245.0f));
        add(new SnowGroundPart("thuya3", 245.0f));
    }
}
