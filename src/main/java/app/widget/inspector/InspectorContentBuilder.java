/*
 * Builds the content of a small inspector widget from a moment model and a location. createContent
 * fills a SmallInspectorWidgetContent with the theme flag, colors, background drawable and weather
 * texts. Every step reads the public layout field, so it must be set before createContent is
 * called. handleIntent handles widget clicks. While the background is paused, it moves the widget
 * selection to the clicked location and this moment; otherwise, or when that selection is already
 * current, it opens this builder's location.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import widgetview.ClockWidgetState;
import ch.WidgetContent;
import ch.WidgetTextContent;

import units.UnitSettings;

import text.StringUtils;

import app.locale.Localizer;

import icons.WeatherIconBinder;

import rs.lib.mp.time.Moment;

import app.host.YoHost;

import wallpaper.WallpaperSettings;

import app.common.AppContext;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

public class InspectorContentBuilder {
   private Context context;
   /**
    * When true, applyWeather attaches the update PendingIntent as the click action; otherwise
    * clickIntent stays null.
    */
   private boolean needsRefresh;
   private final MomentModel momentModel;
   private final Location location;
   /**
    * Must be assigned before createContent, since colors, background, icon set, widget id and
    * theme are all read from it.
    */
   public ClockWidgetState layout;
   public WidgetTextContent contentLayout;

   public InspectorContentBuilder(MomentModel momentModel, Location location) {
      this.context = AppContext.getInstance().getContext();
      this.location = location;
      this.momentModel = momentModel;
   }

   private final int getIconOffset(MomentWeather weather, boolean night) {
      return new WeatherIconPicker().pickNativeIconOffset(weather, night);
   }

   private final void applyColors(SmallInspectorWidgetContent content) {
      content.backgroundColor = this.layout.backgroundColor;
      content.backgroundAlpha = this.layout.backgroundAlpha;
   }

   private final void applyWeather(SmallInspectorWidgetContent content) {
      MomentWeather weather = this.momentModel.weather;
      // The icon is shown only for weather that is present and not expired. iconIndex is still
      // computed as the base id plus the picker offset even when the icon is hidden.
      content.hasWeatherIcon = weather.getHave() && !weather.isExpired();
      content.iconName = this.layout.iconSetName;
      boolean night = this.momentModel.isNight();
      content.iconIndex = WeatherIconBinder.getBaseIconId() + this.getIconOffset(weather, night);
      // Wind and feels-like texts are set only for fresh weather. Otherwise the fields stay null,
      // and createViews leaves those views' text unchanged.
      if (weather.getHave() && !weather.isExpired()) {
         String windSpeed = this.formatWind(weather);
         if (windSpeed != null) {
            content.topText = Localizer.translate("Wind") + " " + windSpeed;
         }
      }

      if (weather.getHave() && !weather.isExpired()) {
         String feelsLike = WeatherUtil.formatFeelsLike(weather);
         if (feelsLike != null) {
            content.feelsLikeText = feelsLike;
         }
      }

      // The temperature is always set, whatever the weather's state.
      content.temperatureText = WeatherUtil.formatTemperature(weather, false, true);
      // The intent is built on every call but attached only when needsRefresh is set.
      PendingIntent clickIntent = WidgetController.createUpdatePendingIntent(this.context, this.layout.widgetId, this.location.getId(), 7);
      if (this.getNeedsRefresh()) {
         content.clickIntent = clickIntent;
      }
   }

   private final void applyBackground(SmallInspectorWidgetContent content) {
      // roundedTop selects the top-rounded drawable; otherwise the square one is used.
      content.backgroundResId = this.layout.roundedTop ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
      content.textColor = this.layout.textColor;
   }

   /**
    * Returns null when the speed is NaN. Speed and gust are formatted as absolute values, and a
    * gust is appended as a range only when it differs from the speed by more than 0.01. For
    * example, speed 5 with gust 8 gives "5-8 unit (direction)", while speed 3 with gust 3.005
    * gives just "3 unit …". A variable direction appends the translated "Variable" without
    * parentheses; a NaN direction appends nothing.
    */
   protected String formatWind(MomentWeather weather) {
      Wind wind = weather.wind;
      float value = wind.speed.getValue();
      if (Float.isNaN(value)) {
         return null;
      } else {
         String windSpeed = UnitSettings.INSTANCE.formatValue("wind_speed", Math.abs(value), false);
         float gust = wind.gustsSpeed.getValue();
         String windSpeedWithGust;
         if (!Float.isNaN(gust) && Math.abs(Math.abs(value) - Math.abs(gust)) > 0.01D) {
            windSpeedWithGust = windSpeed + "-" + UnitSettings.INSTANCE.formatValue("wind_speed", Math.abs(gust), false);
         } else {
            windSpeedWithGust = windSpeed;
         }

         windSpeed = windSpeedWithGust + " " + UnitSettings.INSTANCE.formatUnit(UnitSettings.INSTANCE.getUnitSystem().getUnit("wind_speed"));
         WindDirection windDirection = wind.direction;
         if (windDirection.variable) {
            windSpeed = windSpeed + " " + Localizer.translate("Variable");
         } else {
            float direction = windDirection.getValue();
            if (!Float.isNaN(direction)) {
               windSpeed = windSpeed + " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
            }
         }

         return windSpeed;
      }
   }

   /**
    * The three apply steps write separate fields, each reading the layout.
    */
   public WidgetContent createContent() {
      SmallInspectorWidgetContent content = new SmallInspectorWidgetContent();
      content.isDeviceTheme = this.layout.theme == WidgetSettings.Theme.THEME_DEVICE;
      this.applyColors(content);
      this.applyBackground(content);
      this.applyWeather(content);
      return content;
   }

   /**
    * Does nothing without a moment model or without a locationId extra.
    */
   public void handleIntent(Intent intent) {
      if (this.momentModel == null) {
         return;
      }

      String locationId = intent.getExtras().getString("locationId");
      if (locationId == null) {
         return;
      }

      if (this.updateLocation(locationId)) {
         return;
      }

      // Opens this builder's own location id, not the one from the intent.
      WidgetController.openLocation(this.context, this.location.getId(), null, null);
   }

   /**
    * Returns true only when it actually changes the selection, which tells handleIntent not to
    * open the location.
    */
   protected boolean updateLocation(String locationId) {
      if (!YoHost.getInstance().isBackgroundPaused()) {
         return false;
      }

      WallpaperSettings settings = YoHost.getInstance().getWidgetSelectionController();
      Moment moment = this.momentModel.moment;
      LocationManager model = YoHost.getInstance().getModel().getLocationManager();
      String oldId = settings.getLocationId();
      String selectionId = model.resolveId(oldId);
      // If the selection already holds an equal moment and the clicked location, whether by raw or
      // resolved id, nothing is changed and false is returned.
      if (settings.getMoment().equals(moment) && (StringUtils.isEqual(oldId, locationId) || StringUtils.isEqual(selectionId, locationId))) {
         return false;
      }

      settings.select(locationId, moment);
      return true;
   }

   public boolean getNeedsRefresh() {
      return this.needsRefresh;
   }

   public void setNeedsRefresh(boolean needsRefresh) {
      this.needsRefresh = needsRefresh;
   }
}
