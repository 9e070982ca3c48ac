/*
 * Collects color integers and one alpha value as constants on a singleton with a private
 * constructor.
 */
package yo.lib.mp.model.ui;

public final class YoColor {
    public static final YoColor INSTANCE = new YoColor();

    /**
     * HIGHLIGHT and GREEN_HIGHLIGHT hold the same value, so editing only one of them makes them
     * differ.
     */
    public static final int HIGHLIGHT = 0x6a9343;

    /**
     * The only float here, an alpha factor rather than a color integer.
     */
    public static final float DENSE_HUD_ALPHA = 0.90f;

    public static final int GREEN_HIGHLIGHT = 0x6a9343;

    public static final int GREEN_DARK_HIGHLIGHT = 0x355219;
    public static final int CALENDAR_WEATHER = 0xd1d5e7;
    public static final int ORANGE = 0xe7a80e;

    public static final int ERROR_COLOR = 0xe21d1d;
    public static final int ERROR_COLOR_NOT_PROVIDED = 0x5a5a5a;
    public static final int HOLIDAY_RED = 0xaf1900;
    /**
     * Defined as HOLIDAY_RED, so changing that constant changes this one too.
     */
    public static final int ATTENTION_RED = HOLIDAY_RED;

    public static final int BRAND_COLOR = 0x117eb1;
    public static final int HEART_COLOR = 0xed4956;
    public static final int SALE_HIGHLIGHT = 0xffa70d;
    public static final int LIVE = 0x2FA900;
    public static final int OUTDATED_WEATHER_COLOR = 0x813d01;
    public static final int PWS_DATA_COLOR = 0x2643;
    public static final int FOCUS_DAY = 0x2B6794;
    public static final int FOCUS_NIGHT = 0x1B3853;

    private YoColor() {
    }
}
