/*
 * Central table for goods vans. It holds string keys for van types, container designs, tank
 * designs and loads, plus colour ints and anchor points. It also holds weighted choosers and
 * colour arrays, all built once in the static initializer and exposed through getters. The getters
 * hand out the same shared instances, so a caller that changes an array or list changes it for
 * every other caller. The choosers are built from string and int literals rather than from the
 * constants above, so renaming a constant's value does not update them.
 */
package yo.lib.gl.town.train;

import java.util.List;

import rs.lib.mp.pixi.PointF2;

import app.tuple.WeightedValue;


import app.random.WeightedChooser;

public final class GoodsVanKt {
    /**
     * Van type keys; vanTypeRandomiser holds every one of these except TYPE_RANDOM.
     */
    public static final String TYPE_RANDOM = "random";
    public static final String TYPE_OPEN_CONTAINER = "openContainer";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_TANK = "tank";
    public static final String TYPE_WOOD = "wood";
    public static final String TYPE_NTV = "ntv";
    public static final String TYPE_BARRELS = "barrels";
    /**
     * CONTAINER_EMPTY, TANK_EMPTY and LOAD_EMPTY share the string empty, so a value alone does not
     * say which category it came from.
     */
    public static final String CONTAINER_EMPTY = "empty";
    public static final String CONTAINER_HORIZON = "horizon";
    public static final String CONTAINER_CHINESE = "chinese";
    public static final String CONTAINER_GREEN = "green";
    public static final String CONTAINER_SUNRISE = "sunrise";
    public static final String CONTAINER_COLOMBOS = "colombos";
    public static final String CONTAINER_WHEAT = "wheat";
    public static final String CONTAINER_BANANAS = "bananas";
    /**
     * containerDesignRandomiser and tankDesignRandomiser list every key in these two groups, with
     * the same spellings as literals.
     */
    public static final String TANK_EMPTY = "empty";
    public static final String TANK_WELL = "well";
    public static final String TANK_OIL = "oil";
    public static final String TANK_OINK = "oink";
    public static final String TANK_MILK = "milk";
    public static final String TANK_WATER = "water";
    public static final String TANK_VEG_OIL = "vegOil";
    public static final String TANK_CHEM = "chem";
    public static final String TANK_ALCOHOL = "alcohol";
    public static final String TANK_SULFURIC = "sulfuric";
    public static final String TANK_PROPANE = "propane";
    /**
     * Several colours repeat the same int: COLOR_BROWN equals COLOR_FLAT_CAR, and COLOR_OINK_BLACK
     * equals COLOR_BLACK and COLOR_OIL.
     */
    public static final int COLOR_BROWN = 7885888;
    public static final int COLOR_BROWN_CONTAINER = 6373435;
    public static final int COLOR_WOOD = 14259783;
    public static final int COLOR_WELL = 16768107;
    public static final int COLOR_OINK_PINK = 14121634;
    public static final int COLOR_OINK_BLACK = 4604218;
    public static final int COLOR_OINK_WHITE = 16777215;
    public static final int COLOR_CHINESE_SKY_BLUE = 5213879;
    public static final int COLOR_CONTAINER_GREEN = 3841119;
    public static final int COLOR_VEG_OIL = 7127808;
    public static final int COLOR_BARRELS = 9400647;
    public static final int COLOR_BLACK = 4604218;
    /**
     * The coal, sand and empty loads reappear as literals in openContainerTypes.
     */
    public static final String NTV_POST = "post";
    public static final String LOAD_COAL = "coal";
    public static final String LOAD_SAND = "sand";
    public static final String LOAD_EMPTY = "empty";

    /**
     * Offsets assigned in the static initializer. Every point except TANK_CENTER_POINT has a
     * negative second coordinate.
     */
    static final PointF2 COAL_POINT;
    static final PointF2 SAND_POINT;
    static final PointF2 OPEN_CONTAINER_POINT;
    static final PointF2 CONTAINER_POINT;
    static final PointF2 TANK_POINT;
    static final PointF2 TANK_CENTER_POINT;

    /**
     * Assigned once in the static initializer; the weights in each chooser are relative values,
     * not fractions that must add to one.
     */
    private static final WeightedChooser<String> vanTypeRandomiser;
    private static final WeightedChooser<String> tankDesignRandomiser;
    private static final WeightedChooser<String> containerDesignRandomiser;
    /**
     * Built with Arrays.asList, so the list is fixed-size: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    private static final List<String> openContainerTypes;
    static final PointF2 FLAT_CAR_POINT;
    static final PointF2 FLAT_CAR_POLES_POINT;
    static final PointF2 WOOD_POINT;
    static final PointF2 BARRELS_POINT;
    static final PointF2 NTV_POINT;
    public static final int COLOR_SAND = 10914876;
    public static final int COLOR_COAL = 2236962;
    public static final int COLOR_WATER = 203835;
    public static final int COLOR_OIL = 4604218;
    public static final int COLOR_SOFT_BLACK = 89478485;
    public static final int COLOR_FLAT_CAR = 7885888;

    private static final WeightedChooser<Integer> COLORS_MILK;
    private static final WeightedChooser<Integer> COLORS_CHEM;
    private static final WeightedChooser<String> ICONS_CHEM;
    private static final WeightedChooser<Integer> COLORS_CHINESE_CONTAINER;
    private static final WeightedChooser<Integer> COLORS_SUNRISE_CONTAINER;
    /**
     * The same int appears as a literal in COLORS_COLOMBOS_CONTAINER and in COLORS_CONTAINER, so
     * changing this constant alone leaves both unchanged.
     */
    private static final int COLOR_COLOMBO_RED = 11681866;
    private static final WeightedChooser<Integer> COLORS_COLOMBOS_CONTAINER;
    /**
     * Repeated as the only literal in COLORS_WHEAT_CONTAINER, which does not read this constant.
     */
    private static final int COLOR_WHEAT_CONTAINER = 5931355;
    private static final WeightedChooser<Integer> COLORS_WHEAT_CONTAINER;
    private static final WeightedChooser<Integer> COLORS_BANANAS_CONTAINER;
    private static final Integer[] COLORS_NTV;
    /**
     * COLOR_BEIGE's value also appears in COLORS_CONTAINER and COLORS_DULL_CONTAINER, and
     * COLOR_PALE_LIGHT_BLUE's value appears in COLORS_CONTAINER.
     */
    private static final int COLOR_BEIGE = 10915693;
    private static final int COLOR_PALE_LIGHT_BLUE = 6789014;
    private static final Integer[] COLORS_CONTAINER;
    private static final Integer[] COLORS_DULL_CONTAINER;

    public static final WeightedChooser<Integer> getCOLORS_BANANAS_CONTAINER() {
        return COLORS_BANANAS_CONTAINER;
    }

    public static final WeightedChooser<Integer> getCOLORS_CHEM() {
        return COLORS_CHEM;
    }

    public static final WeightedChooser<Integer> getCOLORS_CHINESE_CONTAINER() {
        return COLORS_CHINESE_CONTAINER;
    }

    public static final WeightedChooser<Integer> getCOLORS_COLOMBOS_CONTAINER() {
        return COLORS_COLOMBOS_CONTAINER;
    }

    /**
     * Returns the array itself, not a copy, so writes through it are seen by every later caller.
     */
    public static final Integer[] getCOLORS_CONTAINER() {
        return COLORS_CONTAINER;
    }

    public static final Integer[] getCOLORS_DULL_CONTAINER() {
        return COLORS_DULL_CONTAINER;
    }

    public static final WeightedChooser<Integer> getCOLORS_MILK() {
        return COLORS_MILK;
    }

    public static final Integer[] getCOLORS_NTV() {
        return COLORS_NTV;
    }

    public static final WeightedChooser<Integer> getCOLORS_SUNRISE_CONTAINER() {
        return COLORS_SUNRISE_CONTAINER;
    }

    public static final WeightedChooser<Integer> getCOLORS_WHEAT_CONTAINER() {
        return COLORS_WHEAT_CONTAINER;
    }

    public static final int getCOLOR_BEIGE() {
        return COLOR_BEIGE;
    }

    public static final int getCOLOR_COLOMBO_RED() {
        return COLOR_COLOMBO_RED;
    }

    public static final int getCOLOR_PALE_LIGHT_BLUE() {
        return COLOR_PALE_LIGHT_BLUE;
    }

    public static final int getCOLOR_WHEAT_CONTAINER() {
        return COLOR_WHEAT_CONTAINER;
    }

    public static final WeightedChooser<String> getContainerDesignRandomiser() {
        return containerDesignRandomiser;
    }

    public static final WeightedChooser<String> getICONS_CHEM() {
        return ICONS_CHEM;
    }

    /**
     * Returns the fixed-size list built in the static initializer.
     */
    public static final List<String> getOpenContainerTypes() {
        return openContainerTypes;
    }

    public static final WeightedChooser<String> getTankDesignRandomiser() {
        return tankDesignRandomiser;
    }

    public static final WeightedChooser<String> getVanTypeRandomiser() {
        return vanTypeRandomiser;
    }

    static {
        // Six van types with weights totalling 4.2; tank, ntv and container each carry 1.0, five
        // times the 0.2 of barrels.
        WeightedChooser chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(0.6F), "openContainer"), new WeightedValue(Float.valueOf(0.4F), "wood"), new WeightedValue(Float.valueOf(1.0F), "tank"), new WeightedValue(Float.valueOf(1.0F), "ntv"), new WeightedValue(Float.valueOf(1.0F), "container"), new WeightedValue(Float.valueOf(0.2F), "barrels")});
        vanTypeRandomiser = chooser;
        // Eleven tank designs with weights totalling 6.8; well has the smallest weight, 0.1, a
        // tenth of oil's 1.0.
        WeightedChooser tankChooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(0.4F), "empty"), new WeightedValue(Float.valueOf(0.1F), "well"), new WeightedValue(Float.valueOf(1.0F), "oil"), new WeightedValue(Float.valueOf(1.0F), "oink"), new WeightedValue(Float.valueOf(1.0F), "milk"), new WeightedValue(Float.valueOf(0.5F), "water"), new WeightedValue(Float.valueOf(1.0F), "chem"), new WeightedValue(Float.valueOf(0.5F), "alcohol"), new WeightedValue(Float.valueOf(0.5F), "sulfuric"), new WeightedValue(Float.valueOf(0.5F), "propane"), new WeightedValue(Float.valueOf(0.3F), "vegOil")});
        tankDesignRandomiser = tankChooser;
        // Eight container designs, each with weight 0.1, so none is favoured over another.
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(0.1F), "empty"), new WeightedValue(Float.valueOf(0.1F), "horizon"), new WeightedValue(Float.valueOf(0.1F), "chinese"), new WeightedValue(Float.valueOf(0.1F), "green"), new WeightedValue(Float.valueOf(0.1F), "sunrise"), new WeightedValue(Float.valueOf(0.1F), "colombos"), new WeightedValue(Float.valueOf(0.1F), "wheat"), new WeightedValue(Float.valueOf(0.1F), "bananas")});
        containerDesignRandomiser = chooser;
        // Its order is empty, coal, sand, the same strings as LOAD_EMPTY, LOAD_COAL and LOAD_SAND.
        openContainerTypes = java.util.Arrays.asList(new String[]{"empty", "coal", "sand"});
        FLAT_CAR_POINT = new PointF2(11.65F, -47.4F);
        FLAT_CAR_POLES_POINT = new PointF2(11.65F, -99.05F);
        WOOD_POINT = new PointF2(49.65F, -86.1F);
        BARRELS_POINT = new PointF2(21.55F, -73.45F);
        NTV_POINT = new PointF2(11.65F, -98.9F);
        COAL_POINT = new PointF2(23.75F, -99.9F);
        SAND_POINT = new PointF2(23.7F, -97.55F);
        OPEN_CONTAINER_POINT = new PointF2(10.55F, -86.05F);
        CONTAINER_POINT = new PointF2(45.0F, -107.0F);
        TANK_POINT = new PointF2(11.65F, -116.25F);
        // Unlike the other points, both coordinates here are positive.
        TANK_CENTER_POINT = new PointF2(116.0F, 39.0F);
        // Two milk tank colours, the first with twice the weight of the second, which equals
        // COLOR_OINK_WHITE's int.
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 14341365), new WeightedValue(Float.valueOf(0.5F), 16777215)});
        COLORS_MILK = chooser;
        // Five chem tank colours with weights from 1.0 down to 0.1.
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 6974058), new WeightedValue(Float.valueOf(0.5F), 13854611), new WeightedValue(Float.valueOf(0.2F), 15632944), new WeightedValue(Float.valueOf(0.2F), 2785476), new WeightedValue(Float.valueOf(0.1F), 5289836)});
        COLORS_CHEM = chooser;
        // Chem icon keys exist only as these literals, with no matching constants in this class.
        ICONS_CHEM = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), "atom"), new WeightedValue(Float.valueOf(0.5F), "biohazard"), new WeightedValue(Float.valueOf(0.5F), "scull")});
        // The first and heaviest entry equals COLOR_CHINESE_SKY_BLUE, at five times the weight of
        // each of the other two.
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 5213879), new WeightedValue(Float.valueOf(0.2F), 3953788), new WeightedValue(Float.valueOf(0.2F), 5407310)});
        COLORS_CHINESE_CONTAINER = chooser;
        // Sunrise, colombos, wheat and bananas choosers each hold a single colour, so each always
        // yields that colour.
        COLORS_SUNRISE_CONTAINER = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 12299169)});
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 11681866)});
        COLORS_COLOMBOS_CONTAINER = chooser;
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 5931355)});
        COLORS_WHEAT_CONTAINER = chooser;
        chooser = new WeightedChooser(new WeightedValue[]{new WeightedValue(Float.valueOf(1.0F), 4625508)});
        COLORS_BANANAS_CONTAINER = chooser;
        // Two ntv colours in a plain array, which has no weights.
        COLORS_NTV = new Integer[]{7816756, 5399106};
        // Seven general container colours, followed by five dull ones in the next array; both are
        // shared through their getters.
        COLORS_CONTAINER = new Integer[]{10915693, 3564691, 11681866, 6789014, 12991812, 1535340, 13593915};
        COLORS_DULL_CONTAINER = new Integer[]{4023431, 5404238, 10915693, 10388050, 6568748};
    }
}
