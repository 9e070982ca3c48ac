/*
 * Builds the small weather widget's RemoteViews and refreshes it whenever the host reports an
 * orientation change. On Android 12 and later, with a non-empty size list in the widget options,
 * one view tree is built per size and the set is merged by RemoteViewsFactory. Otherwise a single
 * tree is built for a width chosen by the current orientation. The orientation listener registered
 * in the constructor is removed on dispose.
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

public class MiniWidgetController extends WeatherWidgetController {
	private final YoHost.OrientationListener settingListener;

	public MiniWidgetController(Context context, WidgetInfo info) {
		super(context, info, "MiniWidgetController");

		this.settingListener = (horizontal) -> {
			onSettingChanged(horizontal);
		};
		// The listener is kept in a field because onDisposeWidget must remove this same instance.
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
				RemoteViews views = buildViews(widthDpi, getLayoutId());
				// If any size fails to build, the whole call returns null and onUpdate leaves the
				// widget as it was.
				if (views == null) {
					return null;
				}
				WidgetSettings s = getTheme();
				// With the device theme each tree is nested inside an empty root layout before
				// being mapped to its size.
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

		// Portrait uses the smallest reported width and landscape the largest.
		boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
		int dpWidth = isPortrait
				? size.minWidth
				: size.maxWidth;
		int minWidthDpi = DisplayUtils.dpToPxInt(context, dpWidth);

		return buildViews(minWidthDpi, getLayoutId());
	}

	@Override
	protected void onDisposeWidget() {
		YoHost.getInstance().removeOrientationListener(this.settingListener);
		super.onDisposeWidget();
	}

	/**
	 * Bold or device-theme settings select the bold layout family, and the device theme has its
	 * own variant within it.
	 */
	protected int getLayoutId() {
		int id;
		if (isBoldLayout()) {
			if (getTheme().getTheme() == WidgetSettings.Theme.THEME_DEVICE) {
				id = R.layout.mini_widget_layout_device_theme;
			}
			else {
				id = R.layout.mini_widget_layout_bold;
			}
		}
		else {
			id = R.layout.mini_widget_layout;
		}
		return id;
	}

	/**
	 * The orientation flag is ignored; any change just triggers a full refresh.
	 */
	private void onSettingChanged(@SuppressWarnings("unused") boolean horizontal) {
		refreshViews();
	}
}
