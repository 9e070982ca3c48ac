/*
 * Holds the values InspectorContentBuilder fills in; createViews turns them into RemoteViews for
 * small_inspector_layout. For non-device themes it draws the background drawable, tinted with the
 * opaque backgroundColor and faded by backgroundAlpha. Under the device theme, background and text
 * colors are left to the layout.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import ch.WidgetContent;

import hh.WidgetBackgroundHelper;

import app.widget2.RemoteViewsHelper;

import yo.app.R;

public class SmallInspectorWidgetContent extends WidgetContent {
   public PendingIntent clickIntent;
   public String feelsLikeText;
   public boolean hasWeatherIcon;
   public String iconName;
   public int iconIndex;
   public boolean isDeviceTheme;
   public String temperatureText;
   public String topText;

   public SmallInspectorWidgetContent() {
      this.setLayout(R.layout.small_inspector_layout);
   }

   private final void setTextAndColor(RemoteViews rv, int id, String text) {
      if (text != null) {
         rv.setTextViewText(id, text);
      }

      if (!this.isDeviceTheme) {
         // -16777216 is 0xFF000000, so the OR forces full opacity and drops any alpha stored in
         // textColor; for example, 0x00336699 becomes 0xFF336699.
         rv.setTextColor(id, -16777216 | this.textColor);
      }

   }

   @Override
   public RemoteViews createViews() {
      RemoteViews rv = new RemoteViews(this.context.getPackageName(), this.layoutId);
      if (!this.isDeviceTheme) {
         // The background color is cleared so only the tinted drawable shows.
         rv.setInt(R.id.widget_background, "setBackgroundColor", 0);
         rv.setImageViewResource(R.id.widget_background, this.backgroundResId);
         // backgroundAlpha is taken as a 0..1 fraction; the cast truncates, so 0.5 becomes 127.
         RemoteViewsHelper.setImageAlpha(rv, R.id.widget_background, (int)(this.backgroundAlpha * 255.0F));
         RemoteViewsHelper.setColorFilter(rv, R.id.widget_background, -16777216 | this.backgroundColor);
      }

      int iconVisibility;
      if (this.hasWeatherIcon) {
         iconVisibility = 0;
      } else {
         // 4 is View.INVISIBLE, so the icon keeps its space when hidden.
         iconVisibility = 4;
      }

      rv.setViewVisibility(R.id.weather_icon, iconVisibility);
      if (this.hasWeatherIcon) {
         WidgetBackgroundHelper.bind(rv, R.id.weather_icon, this.iconName, this.iconIndex);
      }

      this.setTextAndColor(rv, R.id.temperature, this.temperatureText);
      this.setTextAndColor(rv, R.id.top, this.topText);
      this.setTextAndColor(rv, R.id.bottom, this.feelsLikeText);
      rv.setOnClickPendingIntent(R.id.root, this.clickIntent);
      return rv;
   }
}
