package app.clockwidget;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import app.common.DebugFlags;
import clockview.AlarmTextProvider;
import app.display.DisplayUtils;
import app.log.Logger;
import app.common.AppContext;
import app.sound.TimeFormat;
import app.sound.TimeFormat;
import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Builds clock widget view.
 */
public class ClockWidgetBuilder {
    /**
     * Context.
     */
    private final Context context;

    /**
     * text to show
     **/
    private String secondaryText;

    /**
     * Widget width in pixels.
     */
    private int width;
    /**
     * Widget height in pixels.
     */
    private int height;
    /**
     * If true, it is wide format.
     */
    private boolean isWide;
    /**
     * Text measurer.
     */
    private TextMeasurer textMeasurer;
    /**
     * Clock measurer.
     */
    private TextClockMeasurer clockMeasurer;

    /**
     * Current moment.
     */
    private MomentModel moment;

    /**
     * Time formatter.
     */
    private TimeFormatter timeFormatter;

    /**
     * Creates the builder.
     *
     * @param context context.
     */
    public ClockWidgetBuilder(Context context) {
        // The clock measurer starts with the big text size and the long pattern until createParams
        // overrides them.
        this.context = context;
        timeFormatter = new TimeFormatter(context);

        textMeasurer = new TextMeasurer(context);
        textMeasurer.textSize =
                context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);

        clockMeasurer = new TextClockMeasurer(context);
        clockMeasurer.textSize =
                context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        clockMeasurer.format = getLongDatePattern();
    }

    /**
     * Creates clock view parameters.
     *
     * @return clock view parameters.
     */
    public ClockViewParams createParams() {
        ClockViewParams result = new ClockViewParams();
        // setMoment must be called before this, otherwise moment is null and this line throws.
        boolean is12hours = !android.text.format.DateFormat.is24HourFormat(AppContext.getContext());
        DebugFlags debugFlags = DebugFlags.INSTANCE;
        result.useLongFormat = is12hours;
        float offset = moment.moment.getTimeZone();
        // If the moment is not local time, the device offset in minutes is added as hours, for
        // example offset 2 with 90 minutes gives 3.5.
        result.timeOffset = TimeFormat.formatOffset(moment.moment.isLocalTime() ? offset : offset + TimeFormat.getGmtCorrectionMinutes() / 60f);
        result.datePattern = getLongDatePattern();
        // Assigns extraText and sets the flag in one step; null or empty text means no extra text.
        result.hasExtraText = !TextUtils.isEmpty(result.extraText = AlarmTextProvider.getNextAlarmText(context));
        result.dateTextSize = isWide
                ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        // The layout must be built before the date check, and the date pattern must be set before
        // applyDateFormat measures it.
        applyLayout(result, is12hours);
        applyDateFormat(result);
        return result;
    }

    /**
     * Applies layout to params.
     * @param params params to apply layout to.
     * @param is12hours If true, used 12 hours in display time
     */
    private void applyLayout(ClockViewParams params, boolean is12hours) {

        int textMarginY = DisplayUtils.dpToPx(context, 4);
        int amMarginY = DisplayUtils.dpToPx(context, 8);
        int minSize = DisplayUtils.dpToPx(context, 44);
        int maxSize = DisplayUtils.dpToPx(context, 60);
        int amMarginX = context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        // A wide widget, at least 145dp tall, uses larger sizes and margins.
        if (isWide) {
            textMarginY = DisplayUtils.dpToPx(context, 8);
            amMarginY = DisplayUtils.dpToPx(context, 14);
            minSize = DisplayUtils.dpToPx(context, 72);
            maxSize = DisplayUtils.dpToPx(context, 104);
        }

        params.layoutParams = createLayout(is12hours, minSize, maxSize, textMarginY, amMarginY, amMarginX);
        // DEBUG BLOCK BEGIN
        if (Logger.enabled) {
            Logger.logFormat("ClockViewParamsBuilder", "build: clockParams %s", params.layoutParams);
        }
        // DEBUG BLOCK END
    }

    private void applyDateFormat(ClockViewParams params) {

        int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);

        // Two margins are reserved on each side, so four in total.
        int minMargin2 = 4 * margin; // at least 2 times at each side

        int availableWidth = width;

        // calculate clock width

        int clockWidth = 0;

        // The clock is measured with the same pattern, size and zone it will be shown with.
        clockMeasurer.format = params.datePattern;
        clockMeasurer.textSize = params.dateTextSize;
        clockMeasurer.timeZone = params.timeOffset;

        clockWidth += clockMeasurer.measureWidth();

        if (params.hasExtraText) {
            // The gap before the extra text is the big date text size plus one margin.
            clockWidth += context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + margin;
            textMeasurer.textSize = params.dateTextSize;
            clockWidth += textMeasurer.measureWidth(params.extraText);
        } else {
            // calculate text width
            textMeasurer.textSize = params.dateTextSize;
            // If secondaryText is still null, the width comes from however measureWidth handles
            // null.
            clockWidth += textMeasurer.measureWidth(secondaryText);
        }

        // The short pattern is used when the measured text plus five margins reaches or passes the
        // width.
        if (clockWidth + margin + minMargin2 >= availableWidth) {
            // use short date with short day (Mon)
            params.datePattern = getShortDatePattern();
            // With no room beside the date, the location moves below it.
            params.locationBelow = !params.hasExtraText;
        }
    }


    /**
     * Returns long date pattern of the current locale.
     *
     * @return long pattern.
     */
    private String getLongDatePattern() {
        // Concatenating with an empty string turns a null result into the string null.
        return "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd");
    }

    /**
     * Returns short date pattern of the current locale.
     *
     * @return short pattern.
     */
    private String getShortDatePattern() {
        return "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd");
    }

    /**
     * Creates clock layout.
     *
     * @param is12hours        If true, use 12 hours format.
     * @param minTextSize      text size in pixels.
     * @param maxTextSize      text size in pixels.
     * @param minMarginY       margin Y in pixels.
     * @param maxMarginY       margin Y in pixels.
     * @param defaultMarginRgt default margin right.
     * @return clock layout.
     */
    private ClockLayout createLayout(boolean is12hours, int minTextSize, int maxTextSize, int minMarginY, int maxMarginY, int defaultMarginRgt) {

        int adaptedHeight = height;

        // With zero or negative height no interpolation happens, so the minimum sizes are used.
        if (height > 0) {
            int minH = DisplayUtils.dpToPx(context, 145);
            int maxH = DisplayUtils.dpToPx(context, 205);
            // Heights above 205dp are clamped to 205dp, giving p = 1.
            adaptedHeight = Math.min(height, maxH);

            // A height under 145dp switches to the 110 to 144dp range, and p drops below zero when
            // the height is under 110dp.
            if (height < minH) {
                minH = DisplayUtils.dpToPx(context, 110);
                maxH = DisplayUtils.dpToPx(context, 144);
                adaptedHeight = height;
            }

            // For example, 175dp in the 145 to 205 range gives p = 0.5, halfway between the
            // minimum and maximum.
            float p = (adaptedHeight - minH) / (float) (maxH - minH);
            // The compound assignment truncates the float result back to int.
            minTextSize += (maxTextSize - minTextSize) * p;
            minMarginY += (maxMarginY - minMarginY) * p;
        }

        String digit = timeFormatter.getFormat();
        StringBuilder builder = new StringBuilder();
        // Sample text of the form dd:dd, with AM appended for 12-hour time, sets the widest text
        // to fit.
        builder.append(digit).append(digit).append(":").append(digit).append(digit);

        if (is12hours) {
            builder.append("AM");
        }

        String timeText = builder.toString();

        TextDrawer drawer = new TextDrawer(context);
        ClockBounds timeParams = drawer.draw(width - defaultMarginRgt, minTextSize, timeText, minMarginY);
        // The AM size is twice the margin plus a third of the time text size.
        ClockBounds likeAmParams = drawer.draw(0, minMarginY * 2 + timeParams.textSize / 3, "AM", minMarginY);
        return new ClockLayout(timeParams, likeAmParams);
    }


    /**
     * Sets widget mearsurements.
     *
     * @param width  View width in pixels.
     * @param height View height in pixels.
     */
    public void setSize(int width, int height) {
        // Recomputed on every resize, and it must match the 145dp threshold used in createLayout.
        isWide = height >= DisplayUtils.dpToPx(context, 145);
        this.width = width;
        this.height = height;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * Set moment value
     *
     * @param moment new value
     */
    public void setMoment(MomentModel moment) {
        this.moment = moment;
    }

}
