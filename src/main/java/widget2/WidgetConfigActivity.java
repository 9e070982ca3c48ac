/*
 * Runs the widget configuration screen. initContent reads the widget id from the launching intent
 * and finishes the screen if the id is absent. Otherwise it builds a WidgetConfigurator and gives
 * it the create mode, widget id, feature flags and provider type before calling initViews. Later
 * lifecycle callbacks (activity and permission results, size changes, stop and destroy) are
 * forwarded to that configurator while it exists, and onPreDestroy releases it.
 */
package widget2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import app.activity.BaseHostActivity;
import app.log.Logger;
import app.host.YoHost;
import lifecycle.ActivityCallbacks;
import yo.app.R;
import yo.widget.WidgetConfigurator;

public class WidgetConfigActivity extends BaseHostActivity implements ActivityCallbacks {
    /**
     * Provider type handed to the configurator through setWidgetType; the constructor fixes it for
     * each instance.
     */
    private final int providerId;
    /**
     * Starts as an empty WidgetSettings. initContent hands this reference to the configurator, so
     * setSettings only reaches the configurator if it is called before initContent.
     */
    private WidgetSettings settings = new WidgetSettings();
    private WidgetConfigurator controller;

    public WidgetConfigActivity(int providerId) {
        super(YoHost.getInstance().launchListener);
        this.providerId = providerId;
    }

    private void updateIntent(Intent intent) {
        setIntent(intent);
        Logger.debug("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.debug("WidgetConfigurationActivity.onCreate()");
        }
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // getIntExtra returns 0 when the extra is missing, so an intent without EXTRA_APPWIDGET_ID
        // closes the screen before any layout or controller exists.
        if (widgetId == 0) {
            finish();
            return;
        }
        setContentView(R.layout.widget_configuration_layout);

        updateIntent(getIntent());
        controller = new WidgetConfigurator(this);
        // When the extra is absent, the screen treats the widget as newly placed and uses create
        // mode.
        boolean createMode = getIntent().getBooleanExtra("extra_new_widget", true);
        controller.setCreateMode(createMode);
        controller.setWidgetId(widgetId);
        controller.setFeatureFlags(settings);
        controller.setWidgetType(providerId);
        controller.initViews();
    }

    @Override
    protected void onPreDestroy() {
        if (Logger.enabled) {
            Logger.debug("WidgetConfigurationActivity.onDestroy()");
        }
        if (controller != null) {
            controller.onDestroy();
            controller = null;
        }
    }

    /**
     * Passes the new width and height on to the configurator's onColorPickerResult; it does
     * nothing before initContent or after onPreDestroy has cleared the controller.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        if (controller != null) {
            controller.onColorPickerResult(width, height);
        }
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("onActivityResult, requestCode=" + requestCode);
        // Results that arrive before isAsyncReady is true are dropped, and the superclass does not
        // handle them either.
        if (!isAsyncReady()) {
            return;
        }
        controller.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // The configurator is paused before the superclass stop runs.
        if (controller != null) {
            controller.onPause();
        }
        super.onStop();
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }
}
