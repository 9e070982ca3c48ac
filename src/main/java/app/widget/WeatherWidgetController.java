/*
 * Shared base for widgets that fill a layout with a location name, temperature and weather icon
 * and keep it current. onStart renders once, then subscribes to the moment model's weather changes
 * and the host's widget selection changes, each calling refreshViews; onDisposeWidget removes
 * both. onUpdate asks the subclass for RemoteViews and pushes them through AppWidgetManager.
 * Subclasses supply the view ids and the layout.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import gh.TextSizeFitter;

import hh.WidgetBackgroundHelper;

import app.widget2.RemoteViewsHelper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.YoHost;

import app.log.Logger;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public abstract class WeatherWidgetController extends WidgetController {

	/**
	 * Listeners live in fields so the same instances added in onStart can be removed on dispose.
	 */
	private EventListener<rs.lib.mp.event.DeltaEvent> onWeatherChange;

	private EventListener<Event> onLocationChange;

	public WeatherWidgetController(Context context, WidgetInfo info, String logTag) {
		super(context, info, logTag);

		this.onWeatherChange = (event) -> {
			onWeatherChanged(event);
		};
		this.onLocationChange = (event) -> {
			onLocationChanged(event);
		};
		// onInit runs from this constructor, before any subclass constructor body, so an override
		// sees its own class's fields still unassigned.
		Bundle options = loadAppWidgetOptions();
		onInit(options);
	}

	protected void onInit(Bundle options) {

	}

	@Override
	public void onAppWidgetOptionsChanged(Bundle options) {
		super.onAppWidgetOptionsChanged(options);
		refreshViews();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// The open intent is sent only with widget info present, the controller active and a
		// locationId extra in the intent.
		if (this.widgetInfo == null) {
			return;
		}
		if (!isActive()) {
			return;
		}
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) {
			return;
		}
		sendOpenIntent();
	}

	protected RemoteViews buildViews(int widthDpi, int layout) {
		// The resolved location id must be found in LocationInfoCollection; otherwise a warning is
		// logged and null returned, which makes callers skip the update.
		String locationId = this.widgetInfo.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.get(locationId);
		
		if (info == null) {
			Logger.warning(getTag(), "info is null, locationId=" + locationId + ", skipped");
			return null;
		}
		MomentWeather w = this.widgetInfo.getMomentModel().weather;
		if (Logger.enabled) {
			Logger.info(getTag(), "location name=" + info.formatTitleWithSubtitle());
		}

		RemoteViews views = new RemoteViews(this.context.getPackageName(), layout);

		ViewIds ids = getViewIds();

		WidgetSettings s = getTheme();
		// The device theme skips the custom background and keeps the layout's own.
		if (s.getTheme() != WidgetSettings.Theme.THEME_DEVICE) {
			WidgetBackgroundHelper.applyBackground(views, ids.backgroundId, getTheme(), this.widgetInfo.getBackgroundStyle());
		}

		views.setTextViewText(ids.locationNameId, info.formatTitle());
		applyTextColor(views, ids.locationNameId);
		String temperatureText = WeatherUtil.formatTemperature(w, false, false);
		views.setTextViewText(ids.temperatureId, temperatureText);

		// mode 1: temperature text size is fitted to the widget width
		if (getWidgetInfo().getOptions().temperatureSizeMode == 1) {
			// The fitter measures the temperature text against the given width, and its result
			// overrides the layout's text size in dip.
			TextSizeFitter c = new TextSizeFitter();
			c.text = temperatureText;
			c.width = widthDpi;
			c.measure();
			RemoteViewsHelper.setTextSizeDip(views, ids.temperatureId, c.getTextSize());
		}

		applyTextColor(views, ids.temperatureId);
		String iconSet = s.resolveIconSet(this.context);
		WidgetBackgroundHelper.setWeatherIcon(views, ids.weatherIconId, iconSet, this.widgetInfo.getMomentModel());
		PendingIntent pi = createSettingsPendingIntent();
		// Tapping the background fires the settings pending intent.
		views.setOnClickPendingIntent(ids.backgroundId, pi);
		return views;
	}

	protected boolean isBoldLayout() {
		WidgetSettings s = getTheme();
		// The device theme always counts as bold, whatever the bold-font setting says.
		return s.getBoldFont() || (s.getTheme() == WidgetSettings.Theme.THEME_DEVICE);
	}

	@Override
	protected void onDisposeWidget() {
		// Removes both listeners that onStart added, so model and selection changes stop
		// refreshing this widget.
		this.widgetInfo.getMomentModel().onChange.remove(this.onWeatherChange);
		YoHost.getInstance().getWidgetSelectionController().onSelectionChange.remove(this.onLocationChange);
	}

	@Override
	protected void onStart() {
		// The first render happens before subscribing; later events then trigger further
		// refreshes.
		refreshViews();
		this.widgetInfo.getMomentModel().onChange.add(this.onWeatherChange);
		YoHost.getInstance().getWidgetSelectionController().onSelectionChange.addListener(this.onLocationChange);
	}

	@Override
	protected void onUpdate() {
		YoHost host = YoHost.getInstance();
		// Without a selection controller the update is skipped and the previous widget contents
		// stay.
		if (host.getWidgetSelectionController() == null) {
			return;
		}
		RemoteViews views = createRemoteViews();
		if (views == null) {
			return;
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
		manager.updateAppWidget(getWidgetId(), views);
	}

	private void onWeatherChanged(@SuppressWarnings("unused") Event event) {
		refreshViews();
	}

	private void onLocationChanged(@SuppressWarnings("unused") Event event) {
		refreshViews();
	}

	protected abstract ViewIds getViewIds();

	/**
	 * Resource ids of the four views buildViews fills; the Mini and Nano controllers set all four.
	 */
	protected class ViewIds {
		public int backgroundId;
		public int locationNameId;
		public int temperatureId;
		public int weatherIconId;
	}

}
