/*
 * Builds a small clock widget's RemoteViews, combined with a forecast section when the widget is
 * tall enough. setSize decides whether the forecast fits and splits the height between the wrapped
 * ClockSmallViewController and a ForecastController. createRemoteViews then feeds both into an
 * ExtendedRemoteViewsBuilder and picks the layout and background from that decision. setState has
 * to come before createRemoteViews, which dereferences the stored state. Clock ticks are forwarded
 * through updateSignal so an owner can rebuild, and onUpdate drops listeners and disposes the
 * clock controller.
 */
package clockwidget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import app.common.AppContext;
import app.log.Logger;

import forecast.ForecastLayouts;

import viewbuilder.ExtendedRemoteViewsBuilder;

import widget.AlarmIntentFactory;
import widget.ForecastIntentFactory;

import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetSettings;

public class ClockSmallExtendedViewController extends WidgetPresenter {
    /**
     * Set only by setState and null until then; createRemoteViews reads it without a check.
     */
    private widgetview.ClockWidgetState widgetState;
    /**
     * Recomputed on each setSize call; it controls intent routing, the layout choice and the
     * forecast build.
     */
    private boolean forecastShown;
    /**
     * Handed to the forecast controller as its alarm intent factory on each build that shows the
     * forecast.
     */
    private AlarmIntentFactory settingsState;
    private ForecastIntentFactory clockStyle;
    private int appWidgetId;
    /**
     * Copied into both children as their interactive flag at the start of each createRemoteViews.
     */
    private boolean visible;
    /**
     * Dispatched with null for every clock tick forwarded after start(); onUpdate clears its
     * listeners.
     */
    public rs.lib.mp.event.Signal<Object> updateSignal = new rs.lib.mp.event.Signal<>();
    private Context context = AppContext.getInstance().getContext();
    private final ClockSmallViewController viewController;
    private widgetview.ForecastController forecastController;

    /**
     * Every instance configures the forecast as embedded, with its title and buttons hidden.
     */
    public ClockSmallExtendedViewController(MomentModel model) {
        this.viewController = new ClockSmallViewController(model);
        this.forecastController = new widgetview.ForecastController(model);
        this.forecastController.showTitle = false;
        this.forecastController.showButtons = false;
        this.forecastController.embedded = true;
    }

    @Override
    public void onUpdate() {
        // Listeners are dropped here; the child's dispose also clears its own tickSignal and stops
        // its timers when they exist.
        updateSignal.removeAll();
        viewController.dispose();
    }

    @Override
    public boolean onIntent(Intent intent) {
        // Intents go to the forecast only when the last setSize found room for it; false tells the
        // caller the intent was not handled.
        if (!forecastShown) {
            return false;
        }
        forecastController.handleIntent(intent);
        return true;
    }

    public RemoteViews createRemoteViews() {
        int size;
        // Interactivity follows visibility, so while the widget is not visible the clock build
        // attaches no click intents.
        viewController.setInteractive(isVisible());
        forecastController.setInteractive(isVisible());
        ExtendedRemoteViewsBuilder builder = new ExtendedRemoteViewsBuilder();
        builder.setDeviceTheme(widgetState.theme == WidgetSettings.Theme.THEME_DEVICE);
        builder.backgroundResId = widgetState.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        widgetview.ClockWidgetState clockWidgetState = this.widgetState;
        builder.backgroundColor = clockWidgetState.backgroundColor;
        builder.backgroundAlpha = clockWidgetState.backgroundAlpha;
        // This field holds a drawable resource id. The top-rounded background is used only when
        // corners are rounded and the forecast shows; 0 makes the clock keep its own background
        // drawable.
        viewController.backgroundColor = (!clockWidgetState.roundedCorners || !forecastShown) ? 0 : R.drawable.small_widget_top_rounded_background;
        boolean isBigForecast = forecastShown && forecastController.isBigLayout();
        // Reset on each build so that an earlier big-forecast scheme does not carry over once the
        // layout changes.
        viewController.colorScheme = null;
        if (isBigForecast) {
            viewController.colorScheme = ForecastLayouts.getColors(widgetState, true);
        }
        // Built after colorScheme is set, because buildRemoteViews applies that scheme to the
        // clock's background.
        builder.setClockBuilder(viewController.buildRemoteViews());
        if (forecastShown) {
            // The id and both factories are pushed to the forecast just before it builds, so later
            // setter calls take effect on the next build.
            forecastController.setAppWidgetId(appWidgetId);
            forecastController.setAlarmIntentFactory(settingsState);
            forecastController.setForecastIntentFactory(clockStyle);
            builder.setForecastViews(forecastController.createRemoteViews());
            size = isBigForecast ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
            // With the big forecast, the outer background uses the same scheme as the clock,
            // replacing the state's color and alpha set above.
            if (isBigForecast) {
                builder.backgroundColor = viewController.colorScheme.color;
                builder.backgroundAlpha = viewController.colorScheme.alpha;
            }
        } else {
            size = R.layout.clock_small_extended_widget_layout;
        }
        builder.setLayout(size);
        return builder.build();
    }

    public void setActive(boolean translucent) {
        viewController.setTranslucent(translucent);
        forecastController.setTranslucent(translucent);
    }

    /**
     * Worked split: with strip 100, margin 16 and forecast minimum 150, the forecast appears only
     * at height 266 or more, and it gets height minus 116 while the clock gets 100.
     */
    public void setSize(int width, int height, boolean portrait) {
        Resources res = context.getResources();
        int stripHeight = res.getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
        // Cleared first so that a shrink below the threshold hides a forecast shown earlier.
        forecastShown = false;
        if (height > stripHeight) {
            viewController.setSize(width, height, portrait);
            int forecastHeightMin = forecastController.getMinHeight();
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
            if (height >= forecastHeightMin + dimensionPixelSize + stripHeight) {
                viewController.setSize(width, stripHeight, portrait);
                forecastController.setSize(width, height - stripHeight - dimensionPixelSize);
                forecastShown = true;
            }
        }
        Logger.log("ClockSmallExtendedViewController", "setSize: w=" + width + ", h=" + height + ", forecast=" + forecastShown);
        // Whenever the forecast is left out, including heights at or below the strip, the clock
        // takes the whole area.
        if (!forecastShown) {
            viewController.setSize(width, height, portrait);
        }
    }

    /**
     * The same state object is shared with both children.
     */
    public void setState(widgetview.ClockWidgetState value) {
        this.widgetState = value;
        viewController.setState(value);
        forecastController.setClockState(value);
    }

    /**
     * The listener is added before the child starts, so a tick cannot arrive before it is
     * forwarded.
     */
    public void start() {
        viewController.tickSignal.addListener((event) -> onSignal(event));
        viewController.start();
    }

    private void onSignal(Object msg) {
        updateSignal.dispatch(null);
    }

    public ClockSmallViewController getViewController() {
        return viewController;
    }

    public void onMomentUpdate(app.host.YoHost host) {
        viewController.createTimers();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setSettingsState(AlarmIntentFactory factory) {
        settingsState = factory;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setAppWidgetId(int id) {
        appWidgetId = id;
    }

    /**
     * Makes the clock's timers before start(), as the big clock's setupTickers does.
     */
    public void setController(ClockWidgetController2 controller) {
        viewController.createTimers();
    }

    /**
     * The forecast day this widget shows.
     */
    public void setSelectedDay(int day) {
        forecastController.setSelectedDay(day);
    }

    /**
     * Forwarded to the forecast only; the clock controller has no refreshing state.
     */
    public void setRefreshing(boolean value) {
        forecastController.setRefreshing(value);
    }

    /**
     * Stored and handed to the forecast as its forecast intent factory on each build that shows
     * the forecast.
     */
    public void setClockStyle(ForecastIntentFactory factory) {
        clockStyle = factory;
    }
}
