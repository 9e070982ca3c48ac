/*
 * Groups the shop building with an orange tree, a bench and a fruit stall, all sharing one
 * maxKelvin value.
 */
package app.landscape.buildings;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SnowGroundPart;

public final class ShopGroup extends LandscapePart {
    public final Shop shop;

    public ShopGroup() {
        final float maxKelvin = 245.0f;

        add(shop = new Shop("shop", maxKelvin));

        shop.setVisible(getVisible());
        add(new SnowGroundPart("orangeTree", maxKelvin));

        LandscapePart bench = new SnowGroundPart("bench2", maxKelvin);
        add(bench);
        // The bench is added to the group but starts hidden, so it stays out of view until
        // something shows it.
        bench.setVisible(false);

        add(new SnowGroundPart("fruitStall", maxKelvin));
    }
}
