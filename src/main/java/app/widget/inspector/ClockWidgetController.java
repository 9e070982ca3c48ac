/*
 * Drives an inspector home-screen widget that shows weather for one location. onUpdate builds
 * RemoteViews through createRemoteViews and pushes them to AppWidgetManager. createRemoteViews
 * reads the widget's size options: on Android 12+ it builds one layout per reported size,
 * otherwise a single layout from orientation-picked dimensions. buildRemoteViews picks a layout by
 * height, font and theme, fills the weather texts and fits the temperature; finishRemoteViews then
 * attaches the click intents. The moment-model, selection and orientation listeners all call
 * refreshViews, and onDisposeWidget removes them.
 */
package app.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import hh.WidgetBackgroundHelper;

import app.display.DisplayUtils;
import util.PendingIntentFactory;

import text.StringUtils;

import app.widget2.RemoteViewsHelper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.MomentEvent;
import app.host.YoHost;

import app.common.FormatSettings;

import widget2.WidgetRemoteViewsUpdater;
import widget2.WidgetSize;

import app.log.Logger;

import clockwidget.RemoteViewsFactory;
import clockwidget.WidgetLogger;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelUtil;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

import app.clockwidget.ClockBounds;
import app.clockwidget.TextDrawer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClockWidgetController extends WidgetController {
   /**
    * Added to the moment model in onStart and removed in onDisposeWidget.
    */
   private EventListener modelChangeListener;
   /**
    * Registered already in the constructor, not in onStart, and removed in onDisposeWidget.
    */
   private final YoHost.OrientationListener settingsListener = (it) -> this.onSettingsChanged(it);
   /**
    * Attached to the selection controller's onSelectionChange; onMomentEvent casts every event it
    * gets to MomentEvent.
    */
   private EventListener weatherEventListener;
   /**
    * Nulled by onDisposeWidget, while onStart and finishRemoteViews dereference it, so both must
    * run before disposal.
    */
   private WidgetRemoteViewsUpdater remoteViewsUpdater;

   public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
      super(context, widgetInfo, "InspectorWidgetController");
      this.modelChangeListener = (EventListener<Event>) it -> this.onLocationEvent(it);
      this.weatherEventListener = (EventListener<Event>) it -> this.onMomentEvent(it);
      this.remoteViewsUpdater = new WidgetRemoteViewsUpdater(this);
      YoHost.getInstance().addOrientationListener(this.settingsListener);
   }

   private RemoteViews finishRemoteViews(RemoteViews rv) {
      // Tapping anywhere on the root opens the settings pending intent.
      rv.setOnClickPendingIntent(R.id.root, this.createSettingsPendingIntent());
      this.remoteViewsUpdater.bind(rv);
      // requestCounter is static and shared by all controllers, and it is bumped before each
      // configuration PendingIntent. That gives each one a distinct request code, so Android does
      // not treat them as the same PendingIntent. 0x8000000 is PendingIntent.FLAG_UPDATE_CURRENT.
      ++WidgetController.requestCounter;
      Intent cfgIntent = this.createIntent(InspectorWidgetConfigurationActivity.class);
      PendingIntent cfgPendingIntent = PendingIntentFactory.create(this.context, WidgetController.requestCounter, cfgIntent, 0x8000000);
      rv.setOnClickPendingIntent(R.id.btn_configuration, cfgPendingIntent);
      this.setRefreshClick(rv);
      return rv;
   }

   /**
    * A heightPx of zero or less yields the base layout with no margins, line4 handling or
    * temperature fitting. Returns null when the location info is missing.
    */
   private RemoteViews buildRemoteViews(int widthPx, int heightPx) {
      int innerWidthPx = widthPx;
      // On Android 12+, one system widget corner radius is taken off the width, e.g. 400px minus a
      // 28px radius leaves 372px.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && widthPx > 0) {
         innerWidthPx = widthPx - this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
      }

      int heightDp = DisplayUtils.pxToDp(this.context, heightPx);
      boolean isTall;
      // Heights of 145dp and up select the "_145" layouts.
      if (heightDp >= 145) {
         isTall = true;
      } else {
         isTall = false;
      }

      int layoutId;
      RemoteViews rv;
      if (heightPx > 0) {
         boolean isBoldFont = this.getTheme().getBoldFont();
         int styledLayoutId;
         if (isBoldFont) {
            styledLayoutId = R.layout.inspector_widget_layout_bold;
         } else {
            styledLayoutId = R.layout.inspector_widget_layout;
         }

         boolean isDeviceTheme;
         // With the device theme the font choice is ignored. For example, tall, bold and not
         // device theme gives inspector_widget_layout_145_bold, while tall with device theme gives
         // inspector_widget_layout_145_device_theme.
         if (this.getTheme().getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
            isDeviceTheme = true;
         } else {
            isDeviceTheme = false;
         }

         if (isDeviceTheme) {
            layoutId = R.layout.inspector_widget_layout;
         } else {
            layoutId = styledLayoutId;
         }

         if (isTall) {
            if (isBoldFont) {
               styledLayoutId = R.layout.inspector_widget_layout_145_bold;
            } else {
               styledLayoutId = R.layout.inspector_widget_layout_145;
            }

            if (isDeviceTheme) {
               layoutId = R.layout.inspector_widget_layout_145_device_theme;
            } else {
               layoutId = styledLayoutId;
            }
         }

         rv = new RemoteViews(this.context.getPackageName(), layoutId);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && innerWidthPx > 0) {
            // For example, a 28px radius gives 14px horizontal margins on container and
            // buttons_container, plus a further 7px margin on buttons_container.
            float cornerRadius = (float)this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
            float halfRadius = cornerRadius / 2.0F;
            RemoteViewsHelper.setHorizontalMargins(rv, R.id.container, halfRadius);
            RemoteViewsHelper.setHorizontalMargins(rv, R.id.buttons_container, halfRadius);
            rv.setViewLayoutMargin(R.id.buttons_container, 1, cornerRadius / 4.0F, 0);
         }

         boolean showLine4;
         // For example, 150dp is tall (145 or more) but not over 160, so line4 is hidden; 130dp is
         // short and over 125, so it is shown.
         if (isTall) {
            showLine4 = heightDp > 160;
         } else {
            showLine4 = heightDp > 125;
         }

         // 0 and 8 are View.VISIBLE and View.GONE.
         rv.setViewVisibility(R.id.line4, showLine4 ? 0 : 8);
      } else {
         rv = new RemoteViews(this.context.getPackageName(), R.layout.inspector_widget_layout);
      }

      // Under the device theme the layout's own background is left as is.
      if (this.getTheme().getTheme() != WidgetSettings.Theme.THEME_DEVICE) {
         WidgetBackgroundHelper.applyBackground(rv, R.id.widget_background, this.getTheme(), this.widgetInfo.getBackgroundStyle());
      }

      String locationId = this.widgetInfo.getLocation().getResolvedId();
      LocationInfo info = LocationInfoCollection.get(locationId);
      // The null return travels through createRemoteViews to onUpdate, which then skips the
      // update.
      if (info == null) {
         Logger.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
         return null;
      } else {
         MomentModel model = this.widgetInfo.getMomentModel();
         MomentWeather weather = model.weather;
         this.setText(rv, R.id.location_name, info.formatTitle());
         String text = WeatherUtil.formatTemperature(weather, false, false);
         this.setText(rv, R.id.temperature, text);
         if (heightPx > 0) {
            TextDrawer builder = new TextDrawer(this.context);
            // The temperature is fitted into at most 56dp of height. Short layouts use 7.5dp
            // required and 2dp recommended padding with a third of the width; tall layouts use 3dp
            // and 4dp with 0.4 of the width.
            int maxTextHeight = DisplayUtils.dpToPxInt(this.context, 56);
            int required = Math.round(DisplayUtils.dpToPx(this.context, 7.5F));
            int recommended = DisplayUtils.dpToPxInt(this.context, 2);
            float widthLimitPart;
            if (isTall) {
               widthLimitPart = 0.4F;
               required = DisplayUtils.dpToPxInt(this.context, 3);
               recommended = DisplayUtils.dpToPxInt(this.context, 4);
            } else {
               widthLimitPart = 0.33333334F;
            }
            // the temperature may take only a part of the widget width
            int widthLimit = Math.round(innerWidthPx * widthLimitPart) - recommended * 2;
            // Very narrow widths would go negative here, so the limit is clamped to 0.
            if (widthLimit < 0) {
               widthLimit = 0;
            }

            // The fitted font size and the top and bottom padding come back in bounds, and both
            // are applied to the temperature view.
            ClockBounds bounds = builder.draw(widthLimit, maxTextHeight, text, required);
            RemoteViewsHelper.setTextSizePx(rv, R.id.temperature, bounds.textSize);
            rv.setViewPadding(R.id.temperature, 0, bounds.top, 0, bounds.bottom);
         }

         WidgetBackgroundHelper.setWeatherIcon(rv, R.id.weather_icon, this.getTheme().resolveIconSet(this.context), this.widgetInfo.getMomentModel());
         String windSpeed = WeatherUtil.formatWindSpeed(weather);
         FormatSettings formatSettings = FormatSettings.INSTANCE;
         this.setText(rv, R.id.wind_speed, windSpeed);
         this.setText(rv, R.id.wind_direction, WeatherUtil.formatWindDirection(weather));
         this.setText(rv, R.id.description, WeatherUtil.formatDescription(weather));
         this.setPressureText(rv, R.id.pressure);
         this.setText(rv, R.id.feels_like, WeatherUtil.formatFeelsLike(weather));
         this.setText(rv, R.id.humidity, WeatherUtil.formatHumidity(weather));
         this.setText(rv, R.id.update_time, WeatherUtil.formatUpdateTime(weather, model.moment.getTimeZone()));
         this.setText(rv, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
         this.setText(rv, R.id.sunrise, MomentModelUtil.formatSunrise(model));
         this.setText(rv, R.id.sunset, MomentModelUtil.formatSunset(model));
         // If no widget record is found, buttons_container keeps the visibility the layout gives
         // it.
         WidgetInfo actual = this.getTheme().findWidget(this.getWidgetId());
         if (actual != null) {
            RemoteViewsHelper.setVisible(rv, R.id.buttons_container, actual.getShowControls());
         }

         WidgetBackgroundHelper.applyRefreshState(rv, this.getTheme(), this.refreshing);
         // The configuration button is shown only below Android 12.
         boolean showConfigurationButton = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
         RemoteViewsHelper.setVisible(rv, R.id.configuration, showConfigurationButton);
         return this.finishRemoteViews(rv);
      }
   }

   /**
    * The moment is copied only when the event's location matches this widget's raw or resolved
    * location id. refreshViews runs for every event, matching or not.
    */
   private final void onMomentEvent(Event event) {
      MomentEvent e = (MomentEvent)event;
      if (StringUtils.isEqual(this.widgetInfo.getLocation().getId(), e.locationId) || StringUtils.isEqual(this.widgetInfo.getLocation().getResolvedId(), e.locationId)) {
         MomentModel model = this.widgetInfo.getMomentModel();
         // On the model, the copy comes first, then invalidateAll, then apply.
         model.moment.assign(e.moment);
         model.invalidateAll();
         model.apply();
      }

      this.refreshViews();
   }

   @Override
   public void onAppWidgetOptionsChanged(Bundle newOptions) {
      super.onAppWidgetOptionsChanged(newOptions);
      this.refreshViews();
   }

   @Override
   public void onReceive(Intent intent) {
      super.onReceive(intent);
      if (this.widgetInfo == null) {
         return;
      }

      if (!this.isActive()) {
         return;
      }

      String locationId = intent.getExtras().getString("locationId");
      if (locationId == null) {
         return;
      }

      this.openDefaultLocation();
   }

   @Override
   public RemoteViews createRemoteViews() {
      boolean debug = Logger.enabled;
      Bundle options = this.loadAppWidgetOptions();
      WidgetSize size = new WidgetSize(options);
      boolean portrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      int heightDp;
      if (portrait) {
         heightDp = size.maxHeight;
      } else {
         heightDp = size.minHeight;
      }

      int widthDp;
      if (portrait) {
         widthDp = size.minWidth;
      } else {
         widthDp = size.maxWidth;
      }

      int height = DisplayUtils.dpToPxInt(this.context, heightDp);
      int width = DisplayUtils.dpToPxInt(this.context, widthDp);
      List<SizeF> sizes = size.getSizes();
      // Android 12+ accepts one layout per reported widget size
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizes != null && !sizes.isEmpty()) {
         Map viewsBySize = new HashMap<>();

         for (SizeF sizef : sizes) {
            // Each reported size is in dp and is converted to px before building.
            RemoteViews rv = this.buildRemoteViews(Math.round(DisplayUtils.dpToPx(this.context, sizef.getWidth())), Math.round(DisplayUtils.dpToPx(this.context, sizef.getHeight())));
            // One size that fails to build makes the whole result null.
            if (rv == null) {
               return null;
            }
            // Under the device theme, each size's views are wrapped inside an empty_layout
            // container.
            if (this.getTheme().getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
               RemoteViews container = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
               container.addView(R.id.empty_layout_root, rv);
               rv = container;
            }

            viewsBySize.put(sizef, rv);
         }

         WidgetLogger.init();
         return RemoteViewsFactory.create(viewsBySize);
      } else {
         // This is the single-layout path used below Android 12 or when no sizes are reported.
         return this.buildRemoteViews(width, height);
      }
   }

   @Override
   protected void onDisposeWidget() {
      this.remoteViewsUpdater.dispose();
      this.remoteViewsUpdater = null;
      this.widgetInfo.getMomentModel().onChange.remove(this.modelChangeListener);
      YoHost.getInstance().getWidgetSelectionController().onSelectionChange.removeListener(this.weatherEventListener);
      YoHost.getInstance().removeOrientationListener(this.settingsListener);
   }

   @Override
   protected void onStart() {
      this.refreshViews();
      this.widgetInfo.getMomentModel().onChange.add(this.modelChangeListener);
      YoHost.getInstance().getWidgetSelectionController().onSelectionChange.addListener(this.weatherEventListener);
      this.remoteViewsUpdater.start();
   }

   @Override
   @SuppressLint({"NewApi", "InlinedApi"})
   protected void onUpdate() {
      RemoteViews rv = this.createRemoteViews();
      // When nothing is built, the widget keeps its previous views.
      if (rv == null) {
         return;
      }

      AppWidgetManager widget = AppWidgetManager.getInstance(this.context);
      widget.updateAppWidget(this.getWidgetId(), rv);
   }

   /**
    * Any orientation change redraws the widget; the flag itself is not read.
    */
   private final void onSettingsChanged(boolean it) {
      this.refreshViews();
   }

   private final void onLocationEvent(Event it) {
      this.refreshViews();
   }
}
