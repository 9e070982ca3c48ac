/*
 * Supplies SkyRamp with the seven palettes that SkyPaletteTable builds anew for each instance.
 */
package app.theme;

import sky.SkyRamp;

public final class SkyPaletteRamp extends SkyRamp {
    public SkyPaletteRamp() {
        super(SkyPaletteTable.INSTANCE.buildPalettes());
    }
}
