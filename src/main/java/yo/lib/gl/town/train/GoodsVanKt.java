/*
 * Holds the shared catalogue for goods vans: hex colour constants, string keys for van types and
 * their load, tank and container designs, package-private anchor points, and weighted pickers that
 * pair each key or colour with a float weight. Nothing here draws a value itself. Callers fetch a
 * picker, list or array through the static getters and pick from it. All of it is static final,
 * built once when the class initialises, and shared by every caller, so the same picker instance
 * is seen everywhere.
 */
package yo.lib.gl.town.train;

import java.util.List;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import app.random.WeightedPicker;

import rs.lib.mp.pixi.Point;

public final class GoodsVanKt {

    /**
     * Colours are hex ints. COLOR_BLACK, COLOR_OIL and COLOR_OINK_BLACK hold the same value, and
     * COLOR_FLAT_CAR aliases COLOR_BROWN, so editing one of them does not move the others.
     */
    public static final int COLOR_BLACK = 0x46413A;
    public static final int COLOR_SOFT_BLACK = 0x5555555;
    public static final int COLOR_OIL = 0x46413A;
    public static final int COLOR_BROWN = 0x785440;
    public static final int COLOR_BARRELS = 0x8F7147;
    public static final int COLOR_FLAT_CAR = COLOR_BROWN;
    public static final int COLOR_WELL = 0xFFDC6B;
    public static final int COLOR_COAL = 0x222222;
    public static final int COLOR_BROWN_CONTAINER = 0x61403B;
    public static final int COLOR_SAND = 0xA68C3C;
    public static final int COLOR_CONTAINER_GREEN = 0x3A9C5F;
    public static final int COLOR_WOOD = 0xD99647;
    public static final int COLOR_WATER = 0x031C3B;
    public static final int COLOR_VEG_OIL = 0x6CC300;
    public static final int COLOR_OINK_BLACK = 0x46413A;
    public static final int COLOR_OINK_PINK = 0xD77AA2;
    public static final int COLOR_OINK_WHITE = 0xffffff;
    public static final int COLOR_CHINESE_SKY_BLUE = 0x4F8EB7;

    /**
     * Van type keys. TYPE_RANDOM is the only one that vanTypeRandomiser does not hold, so it is
     * never among the values that picker can return.
     */
    public final static String TYPE_OPEN_CONTAINER = "openContainer";
    public final static String TYPE_WOOD = "wood";
    public final static String TYPE_TANK = "tank";
    public final static String TYPE_NTV = "ntv";
    public final static String TYPE_CONTAINER = "container";
    public final static String TYPE_BARRELS = "barrels";
    public final static String TYPE_RANDOM = "random";

    /**
     * LOAD_EMPTY, NTV_EMPTY, TANK_EMPTY and CONTAINER_EMPTY are all the same string, so the string
     * alone does not tell which family it belongs to; read it together with the van type.
     */
    public final static String LOAD_EMPTY = "empty";
    public final static String LOAD_COAL = "coal";
    public final static String LOAD_SAND = "sand";

    public final static String NTV_EMPTY = "empty";
    public final static String NTV_POST = "post";

    public final static String TANK_EMPTY = "empty";
    public final static String TANK_WELL = "well";
    public final static String TANK_OIL = "oil";
    public final static String TANK_OINK = "oink";
    public final static String TANK_MILK = "milk";
    public final static String TANK_WATER = "water";
    public final static String TANK_CHEM = "chem";
    public final static String TANK_ALCOHOL = "alcohol";
    public final static String TANK_SULFURIC = "sulfuric";
    public final static String TANK_PROPANE = "propane";
    public final static String TANK_VEG_OIL = "vegOil";

    public final static String CONTAINER_HORIZON = "horizon";
    public final static String CONTAINER_CHINESE = "chinese";
    public final static String CONTAINER_GREEN = "green";
    public final static String CONTAINER_EMPTY = "empty";
    public final static String CONTAINER_SUNRISE = "sunrise";
    public final static String CONTAINER_COLOMBOS = "colombos";
    public final static String CONTAINER_WHEAT = "wheat";
    public final static String CONTAINER_BANANAS = "bananas";


    /**
     * These anchor points are package-private and are read only by code in this package.
     * TANK_CENTER_POINT is the only one with a positive y. TANK, FLAT_CAR, FLAT_CAR_POLES and NTV
     * share the same x of 11.65.
     */
    final static Point COAL_POINT = new Point(23.75f, -99.9f);
    final static Point SAND_POINT = new Point(23.7f, -97.55f);
    final static Point OPEN_CONTAINER_POINT = new Point(10.55f, -86.05f);
    final static Point CONTAINER_POINT = new Point(45, -107);
    final static Point TANK_POINT = new Point(11.65f, -116.25f);
    final static Point TANK_CENTER_POINT = new Point(116, 39);
    final static Point FLAT_CAR_POINT = new Point(11.65f, -47.4f);
    final static Point FLAT_CAR_POLES_POINT = new Point(11.65f, -99.05f);
    final static Point WOOD_POINT = new Point(49.65f, -86.1f);
    final static Point BARRELS_POINT = new Point(21.55f, -73.45f);
    final static Point NTV_POINT = new Point(11.65f, -98.9f);
    /**
     * The weights add up to 4.2. Tank, ntv and container each carry 1, open container 0.6, wood
     * 0.4 and barrels 0.2, which is a fifth of any of the three heaviest.
     */
    private static final WeightedPicker<String> vanTypeRandomiser = new WeightedPicker<>(new Pair[]{
            new Pair<>(0.6f, TYPE_OPEN_CONTAINER),
            new Pair<>(0.4f, TYPE_WOOD),
            new Pair<>(1f, TYPE_TANK),
            new Pair<>(1f, TYPE_NTV),
            new Pair<>(1f, TYPE_CONTAINER),
            new Pair<>(0.2f, TYPE_BARRELS)
    });

    /**
     * There are eleven entries, one for each TANK_ key, and their weights total 6.8. Oil, oink,
     * milk and chem carry the top weight of 1. Well is the lightest at 0.1, four times below empty
     * at 0.4.
     */
    private final static WeightedPicker<String> tankDesignRandomiser = new WeightedPicker<>(new Pair[]{
            new Pair<>(0.4f, TANK_EMPTY),
            new Pair<>(0.1f, TANK_WELL),
            new Pair<>(1f, TANK_OIL),
            new Pair<>(1f, TANK_OINK),
            new Pair<>(1f, TANK_MILK),
            new Pair<>(0.5f, TANK_WATER),
            new Pair<>(1f, TANK_CHEM),
            new Pair<>(0.5f, TANK_ALCOHOL),
            new Pair<>(0.5f, TANK_SULFURIC),
            new Pair<>(0.5f, TANK_PROPANE),
            new Pair<>(0.3f, TANK_VEG_OIL),
    });

    /**
     * Each of the eight CONTAINER_ keys carries the same 0.1 weight, so no design is weighted
     * above another.
     */
    private static final WeightedPicker<String> containerDesignRandomiser = new WeightedPicker<>(new Pair[]{
            new Pair<>(0.1f, CONTAINER_EMPTY),
            new Pair<>(0.1f, CONTAINER_HORIZON),
            new Pair<>(0.1f, CONTAINER_CHINESE),
            new Pair<>(0.1f, CONTAINER_GREEN),
            new Pair<>(0.1f, CONTAINER_SUNRISE),
            new Pair<>(0.1f, CONTAINER_COLOMBOS),
            new Pair<>(0.1f, CONTAINER_WHEAT),
            new Pair<>(0.1f, CONTAINER_BANANAS)
    });

    /**
     * The three LOAD_ keys, in this order. Unlike the other key families they come as a plain list
     * with no weights, and getOpenContainerTypes hands out this same instance.
     */
    private static final List<String> openContainerTypes = CollectionsKt.listOf(LOAD_EMPTY, LOAD_COAL, LOAD_SAND);

    /**
     * Two colours: the first is weighted 1 and white 0.5, so white carries half the weight of the
     * first.
     */
    private static final WeightedPicker<Integer> COLORS_MILK = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, 0xDAD4F5),
            new Pair<>(0.5f, 0xffffff),
    });

    /**
     * Five colours with weights 1, 0.5, 0.2, 0.2 and 0.1, totalling 2.0. The grey first entry
     * alone carries half of that total.
     */
    private static final WeightedPicker<Integer> COLORS_CHEM = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, 0x6A6A6A),
            new Pair<>(0.5f, 0xD36793),
            new Pair<>(0.2f, 0xEE8A30),
            new Pair<>(0.2f, 0x2A80C4),
            new Pair<>(0.1f, 0x50B76C)
    });

    /**
     * Icon names are plain strings held only here. The first is weighted 1 and the other two 0.5
     * each, for a total of 2.0.
     */
    private static final WeightedPicker<String> ICONS_CHEM = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, "atom"),
            new Pair<>(0.5f, "biohazard"),
            new Pair<>(0.5f, "scull")
    });

    /**
     * COLOR_CHINESE_SKY_BLUE is weighted 1 against 0.2 for each of the other two, out of a total
     * of 1.4.
     */
    private static final WeightedPicker<Integer> COLORS_CHINESE_CONTAINER = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, COLOR_CHINESE_SKY_BLUE),
            new Pair<>(0.2f, 0x3C547C),
            new Pair<>(0.2f, 0x52824E),
    });

    /**
     * This picker and the colombos, wheat and bananas pickers below hold a single entry each, so
     * each can only yield its one colour. The colombos and wheat pickers reuse named private
     * colours that also have public getters.
     */
    private static final WeightedPicker<Integer> COLORS_SUNRISE_CONTAINER = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, 0xBBABA1),

    });

    private final static int COLOR_COLOMBO_RED = 0xB2404A;
    private static final WeightedPicker<Integer> COLORS_COLOMBOS_CONTAINER = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, COLOR_COLOMBO_RED),
    });

    private final static int COLOR_WHEAT_CONTAINER = 0x5A815B;
    private static final WeightedPicker<Integer> COLORS_WHEAT_CONTAINER = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, COLOR_WHEAT_CONTAINER),
    });

    private static final WeightedPicker<Integer> COLORS_BANANAS_CONTAINER = new WeightedPicker<>(new Pair[]{
            new Pair<>(1f, 0x469464),
    });

    /**
     * These are plain arrays with no weights. Their getters return these same arrays, so callers
     * must not write into them, or every later reader would see the change. COLOR_BEIGE sits in
     * both container arrays, and COLOR_COLOMBO_RED also backs the colombos picker.
     */
    private static final Integer[] COLORS_NTV = new Integer[]{0x774634, 0x526242};
    private final static int COLOR_BEIGE = 0xA68F6D;
    private final static int COLOR_PALE_LIGHT_BLUE = 0x679796;
    private static final Integer[] COLORS_CONTAINER = new Integer[]{COLOR_BEIGE, 0x366493, COLOR_COLOMBO_RED, COLOR_PALE_LIGHT_BLUE, 0xC63D44, 0x176D6C, 0xCF6D3B};
    private static final Integer[] COLORS_DULL_CONTAINER = new Integer[]{0x3D6487, 0x52764E, COLOR_BEIGE, 0x9E8252, 0x643B2C};

    /**
     * The static getters return the shared instances held above, not copies, and are the only way
     * code outside this class reaches the private pickers, arrays and colours.
     */
    public static final WeightedPicker<Integer> getCOLORS_BANANAS_CONTAINER() {
        return COLORS_BANANAS_CONTAINER;
    }

    public static final WeightedPicker<Integer> getCOLORS_CHEM() {
        return COLORS_CHEM;
    }

    public static final WeightedPicker<Integer> getCOLORS_CHINESE_CONTAINER() {
        return COLORS_CHINESE_CONTAINER;
    }

    public static final WeightedPicker<Integer> getCOLORS_COLOMBOS_CONTAINER() {
        return COLORS_COLOMBOS_CONTAINER;
    }

    public static final Integer[] getCOLORS_CONTAINER() {
        return COLORS_CONTAINER;
    }

    public static final Integer[] getCOLORS_DULL_CONTAINER() {
        return COLORS_DULL_CONTAINER;
    }

    public static final WeightedPicker<Integer> getCOLORS_MILK() {
        return COLORS_MILK;
    }

    public static final Integer[] getCOLORS_NTV() {
        return COLORS_NTV;
    }

    public static final WeightedPicker<Integer> getCOLORS_SUNRISE_CONTAINER() {
        return COLORS_SUNRISE_CONTAINER;
    }

    public static final WeightedPicker<Integer> getCOLORS_WHEAT_CONTAINER() {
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

    public static final WeightedPicker<String> getContainerDesignRandomiser() {
        return containerDesignRandomiser;
    }

    public static final WeightedPicker<String> getICONS_CHEM() {
        return ICONS_CHEM;
    }

    public static final List<String> getOpenContainerTypes() {
        return openContainerTypes;
    }

    public static final WeightedPicker<String> getTankDesignRandomiser() {
        return tankDesignRandomiser;
    }

    public static final WeightedPicker<String> getVanTypeRandomiser() {
        return vanTypeRandomiser;
    }
}
