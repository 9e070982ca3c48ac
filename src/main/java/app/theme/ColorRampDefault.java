/*
 * Passes the stops built by ColorRampTable.INSTANCE to ColorRamp, once per construction.
 */
package app.theme;

import color.ColorRamp;

public final class ColorRampDefault extends ColorRamp {
    public ColorRampDefault() {
        super(ColorRampTable.INSTANCE.buildRamp());
    }
}
