package app.theme;

import math.interpolation.SamplePoint;
import sky.ColorStop;

import java.util.ArrayList;

/**
 * Singleton. The private constructor stops other instances from being made.
 */
final class SkyPaletteTable {
    public static final SkyPaletteTable INSTANCE = new SkyPaletteTable();

    /**
     * A new list is built on every call, so callers never share mutable stop lists.
     */
    public SamplePoint[] buildPalettes() {
        ArrayList<SamplePoint> items = new ArrayList<>();
        ArrayList<ColorStop> stops = new ArrayList<>();
        // Each palette is one key with its own list of stops. The stop lists differ in length,
        // three or four stops here and two further down.
        ColorStop stop0 = new ColorStop(2585, 0.0f, 0.0f, 4, null);
        stops.add(stop0);
        ColorStop stop10 = new ColorStop(6500, 255.0f, 0.0f, 4, null);
        stops.add(stop10);
        ColorStop stop20 = new ColorStop(6500, 255.0f, 0.0f, 4, null);
        stops.add(stop20);
        // The key works out to -15.0f. Each key is written as an offset of 9 - 12 = -3.
        SamplePoint palette = new SamplePoint(-12 + 9.0f - 12.0f, stops);
        items.add(palette);
        ArrayList<ColorStop> stops1 = new ArrayList<>();
        ColorStop stop30 = new ColorStop(2585, 0.0f, 0.0f, 4, null);
        stops1.add(stop30);
        ColorStop stop40 = new ColorStop(6495, 125.0f, 0.0f, 4, null);
        stops1.add(stop40);
        ColorStop stop50 = new ColorStop(19325, 255.0f, 0.0f, 4, null);
        stops1.add(stop50);
        ColorStop stop60 = new ColorStop(19325, 255.0f, 0.0f, 4, null);
        stops1.add(stop60);
        // The key is -8.0f.
        SamplePoint palette2 = new SamplePoint(-5 + 9.0f - 12.0f, stops1);
        items.add(palette2);
        ArrayList<ColorStop> stops2 = new ArrayList<>();
        ColorStop stop70 = new ColorStop(332835, 0.0f, 0.0f, 4, null);
        stops2.add(stop70);
        ColorStop stop80 = new ColorStop(664385, 84.0f, 0.0f, 4, null);
        stops2.add(stop80);
        ColorStop stop90 = new ColorStop(1648734, 168.0f, 0.0f, 4, null);
        stops2.add(stop90);
        ColorStop stop100 = new ColorStop(10172215, 255.0f, 0.0f, 4, null);
        stops2.add(stop100);
        // The key is -6.0f.
        SamplePoint palette3 = new SamplePoint(-3 + 9.0f - 12.0f, stops2);
        items.add(palette3);
        ArrayList<ColorStop> stops3 = new ArrayList<>();
        ColorStop stop110 = new ColorStop(79716, 0.0f, 0.0f, 4, null);
        stops3.add(stop110);
        ColorStop stop120 = new ColorStop(2115172, 96.0f, 0.0f, 4, null);
        stops3.add(stop120);
        ColorStop stop130 = new ColorStop(2115172, 96.0f, 0.0f, 4, null);
        stops3.add(stop130);
        ColorStop stop140 = new ColorStop(16351839, 255.0f, 0.0f, 4, null);
        stops3.add(stop140);
        // The key is -1.0f. Keys must stay ascending: -15, -8, -6, -1, 3, 6, 25.
        SamplePoint palette4 = new SamplePoint(2 + 9.0f - 12.0f, stops3);
        items.add(palette4);
        ArrayList<ColorStop> stops4 = new ArrayList<>();
        ColorStop stop150 = new ColorStop(4746901, 0.0f, 0.0f, 4, null);
        stops4.add(stop150);
        ColorStop stop160 = new ColorStop(16094051, 255.0f, 0.0f, 4, null);
        stops4.add(stop160);
        ColorStop stop170 = new ColorStop(16094051, 255.0f, 0.0f, 4, null);
        stops4.add(stop170);
        SamplePoint palette5 = new SamplePoint(3.0f, stops4);
        items.add(palette5);
        ArrayList<ColorStop> stops5 = new ArrayList<>();
        ColorStop stop180 = new ColorStop(350900, 0.0f, 0.0f, 4, null);
        stops5.add(stop180);
        ColorStop stop190 = new ColorStop(8897475, 255.0f, 0.0f, 4, null);
        stops5.add(stop190);
        SamplePoint palette6 = new SamplePoint(6.0f, stops5);
        items.add(palette6);
        ArrayList<ColorStop> stops6 = new ArrayList<>();
        ColorStop stop200 = new ColorStop(420299, 0.0f, 0.0f, 4, null);
        stops6.add(stop200);
        ColorStop stop210 = new ColorStop(9492735, 255.0f, 0.0f, 4, null);
        stops6.add(stop210);
        // The last key is 25.0f, the top of the range, which matches the upper end of the other
        // ramps.
        SamplePoint palette7 = new SamplePoint(9.0f + 16.0f, stops6);
        items.add(palette7);

        // The zero-length array lets toArray allocate one of the right size and type.
        return items.toArray(new SamplePoint[0]);
    }

    private SkyPaletteTable() {

    }
}
