/*
 * Builds the smallest weather widget, choosing its layout from the widget's height as well as its
 * width, and refreshes it on host orientation changes. On Android 12 and later, with a non-empty
 * size list, each size gets its own tree built from that size's width and height, merged by
 * RemoteViewsFactory. Otherwise one tree is built from an orientation-dependent width and height.
 * Any failed build makes the whole call return null.
 */
package app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.display.DisplayUtils;

import app.host.YoHost;

import widget2.WidgetSize;

import clockwidget.RemoteViewsFactory;
import clockwidget.WidgetLogger;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class NanoWidgetController extends WeatherWidgetController {
	private final YoHost.OrientationListener settingListener;

	public NanoWidgetController(Context context, WidgetInfo info) {
		super(context, info, "NanoWidgetController");

		this.settingListener = (horizontal) -> {
			onSettingChanged(horizontal);
		};

		YoHost.getInstance().addOrientationListener(this.settingListener);
	}

	@Override
	protected ViewIds getViewIds() {
		ViewIds ids = new ViewIds();
		ids.backgroundId = R.id.widget_background;
		ids.locationNameId = R.id.location_name;
		ids.temperatureId = R.id.temperature;
		ids.weatherIconId = R.id.weather_icon;
		return ids;
	}

	@Override
	public RemoteViews createRemoteViews() {
		Context context = this.context;

		Bundle options = loadAppWidgetOptions();
		WidgetSize size = new WidgetSize(options);

		List<SizeF> listSizes = size.getSizes();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listSizes != null && !listSizes.isEmpty()) {
			Map<SizeF, RemoteViews> viewMapping = new HashMap<>();
			for (SizeF sizeF: listSizes) {
				float wp = sizeF.getWidth();
				int widthDpi = Math.round(DisplayUtils.dpToPx(context, wp));
				// Width is converted from dp to pixels, while height is only rounded and stays in
				// its reported units for the 68 threshold in getLayoutId.
				wp = sizeF.getHeight();
				int heightDpi = Math.round(wp);
				RemoteViews views = buildViews(widthDpi, getLayoutId(heightDpi));
				// One failed size aborts all of them, so onUpdate skips the update.
				if (views == null) {
					return null;
				}
				WidgetSettings s = getTheme();
				if (s.getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
					RemoteViews emptyViews = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
					emptyViews.addView(R.id.empty_layout_root, views);
					views = emptyViews;
				}
				viewMapping.put(sizeF, views);
			}
			WidgetLogger.init();
			return RemoteViewsFactory.create(viewMapping);
		}

		Configuration config = context.getResources().getConfiguration();

		boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
		int dpWidth = isPortrait
				? size.minWidth
				: size.maxWidth;
		int minWidthDpi = DisplayUtils.dpToPxInt(context, dpWidth);
		// Height goes the other way from width: portrait takes maxHeight and landscape minHeight,
		// again left unconverted.
		int minHeightDpi = isPortrait
				? size.maxHeight
				: size.minHeight;
		return buildViews(minWidthDpi, getLayoutId(minHeightDpi));
	}

	@Override
	protected void onDisposeWidget() {
		YoHost.getInstance().removeOrientationListener(this.settingListener);
		super.onDisposeWidget();
	}

	protected int getLayoutId(int minHeightDpi) {
		// Example: a height of 68 or more selects the tall 58 layouts, while 67 gets the standard
		// ones.
		boolean isTall = minHeightDpi >= 68;
		int id;
		// getViewIds in this class always returns a new object, so isTall alone decides here.
		if (getViewIds() != null && isTall) {
			id = R.layout.nano_widget_layout_58;
		}
		else {
			id = R.layout.nano_widget_layout;
		}

		// Bold or device-theme settings override the plain choice, and tall sizes then take the
		// tall bold or tall device-theme layout.
		if (isBoldLayout()) {
			if (getTheme().getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
				id = R.layout.nano_widget_layout_device_theme;
			}
			else {
				id = R.layout.nano_widget_layout_bold;
			}

			if (getViewIds() != null && isTall) {
				if (getTheme().getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
					id = R.layout.nano_widget_layout_58_device_theme;
				}
				else {
					id = R.layout.nano_widget_layout_58_bold;
				}
			}
		}

		return id;
	}

	private void onSettingChanged(@SuppressWarnings("unused") boolean horizontal) {
		refreshViews();
	}

}
