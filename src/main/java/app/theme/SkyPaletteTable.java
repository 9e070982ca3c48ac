/*
 * Builds the sky palette table: seven sample points on ascending keys, each holding a list of
 * GradientControlPoints whose positions start at 0.0 and end at 255.0. Every call allocates new
 * lists, stops and points, so no two callers share objects. The table is reached only through the
 * INSTANCE singleton, since the constructor is private.
 */
package app.theme;

import math.interpolation.SamplePoint;
import gradient.GradientControlPoint;

import java.util.ArrayList;

final class SkyPaletteTable {
    /**
     * Sole instance; it holds no state, so sharing it across callers is harmless.
     */
    public static final SkyPaletteTable INSTANCE = new SkyPaletteTable();

    /**
     * Points are added in ascending key order (-15, -8, -6, -1, 3, 6, 25), and toArray keeps that
     * order.
     */
    public SamplePoint[] buildPalettes() {
        ArrayList<SamplePoint> items = new ArrayList<>();
        ArrayList<GradientControlPoint> stops = new ArrayList<>();
        // Each stop pairs an int value with a float position; this first list has three stops
        // ending at position 255.
        GradientControlPoint stop0 = new GradientControlPoint(2585, 0.0f);
        stops.add(stop0);
        GradientControlPoint stop10 = new GradientControlPoint(6500, 255.0f);
        stops.add(stop10);
        GradientControlPoint stop20 = new GradientControlPoint(6500, 255.0f);
        stops.add(stop20);
        // Key is -12 + 9 - 12 = -15.0; the int -12 is widened to float before the sums.
        SamplePoint palette = new SamplePoint(-12 + 9.0f - 12.0f, stops);
        items.add(palette);
        ArrayList<GradientControlPoint> stops1 = new ArrayList<>();
        GradientControlPoint stop30 = new GradientControlPoint(2585, 0.0f);
        stops1.add(stop30);
        GradientControlPoint stop40 = new GradientControlPoint(6495, 125.0f);
        stops1.add(stop40);
        GradientControlPoint stop50 = new GradientControlPoint(19325, 255.0f);
        stops1.add(stop50);
        GradientControlPoint stop60 = new GradientControlPoint(19325, 255.0f);
        stops1.add(stop60);
        // Key is -5 + 9 - 12 = -8.0, with stops at positions 0, 125 and 255.
        SamplePoint palette2 = new SamplePoint(-5 + 9.0f - 12.0f, stops1);
        items.add(palette2);
        ArrayList<GradientControlPoint> stops2 = new ArrayList<>();
        // This list has four distinct positions, stepped evenly at 0, 84, 168 and 255.
        GradientControlPoint stop70 = new GradientControlPoint(332835, 0.0f);
        stops2.add(stop70);
        GradientControlPoint stop80 = new GradientControlPoint(664385, 84.0f);
        stops2.add(stop80);
        GradientControlPoint stop90 = new GradientControlPoint(1648734, 168.0f);
        stops2.add(stop90);
        GradientControlPoint stop100 = new GradientControlPoint(10172215, 255.0f);
        stops2.add(stop100);
        // Key is -3 + 9 - 12 = -6.0.
        SamplePoint palette3 = new SamplePoint(-3 + 9.0f - 12.0f, stops2);
        items.add(palette3);
        ArrayList<GradientControlPoint> stops3 = new ArrayList<>();
        GradientControlPoint stop110 = new GradientControlPoint(79716, 0.0f);
        stops3.add(stop110);
        GradientControlPoint stop120 = new GradientControlPoint(2115172, 96.0f);
        stops3.add(stop120);
        GradientControlPoint stop130 = new GradientControlPoint(2115172, 96.0f);
        stops3.add(stop130);
        GradientControlPoint stop140 = new GradientControlPoint(16351839, 255.0f);
        stops3.add(stop140);
        // Key is 2 + 9 - 12 = -1.0, the last key below zero; its list has a stop repeated at
        // position 96.
        SamplePoint palette4 = new SamplePoint(2 + 9.0f - 12.0f, stops3);
        items.add(palette4);
        ArrayList<GradientControlPoint> stops4 = new ArrayList<>();
        GradientControlPoint stop150 = new GradientControlPoint(4746901, 0.0f);
        stops4.add(stop150);
        GradientControlPoint stop160 = new GradientControlPoint(16094051, 255.0f);
        stops4.add(stop160);
        GradientControlPoint stop170 = new GradientControlPoint(16094051, 255.0f);
        stops4.add(stop170);
        // Key 3.0 is written as a plain literal, unlike the computed keys before it.
        SamplePoint palette5 = new SamplePoint(3.0f, stops4);
        items.add(palette5);
        ArrayList<GradientControlPoint> stops5 = new ArrayList<>();
        GradientControlPoint stop180 = new GradientControlPoint(350900, 0.0f);
        stops5.add(stop180);
        GradientControlPoint stop190 = new GradientControlPoint(8897475, 255.0f);
        stops5.add(stop190);
        // Key 6.0; this list has only two stops, at 0 and 255.
        SamplePoint palette6 = new SamplePoint(6.0f, stops5);
        items.add(palette6);
        ArrayList<GradientControlPoint> stops6 = new ArrayList<>();
        GradientControlPoint stop200 = new GradientControlPoint(420299, 0.0f);
        stops6.add(stop200);
        GradientControlPoint stop210 = new GradientControlPoint(9492735, 255.0f);
        stops6.add(stop210);
        // Key is 9 + 16 = 25.0, the top key, the same upper end used by the pressure, cloud cover
        // and UV tables.
        SamplePoint palette7 = new SamplePoint(9.0f + 16.0f, stops6);
        items.add(palette7);

        // Passing an empty array makes toArray allocate a new array of exact size, here 7.
        return items.toArray(new SamplePoint[0]);
    }

    private SkyPaletteTable() {

    }
}
