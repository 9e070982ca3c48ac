package yo.widget;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import widget.ForecastWidgetController;

import views.ViewUtils;

import app.display.DisplayUtils;

import text.StringUtils;

import app.locale.Localizer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.BackgroundLocationDialog;
import app.host.YoHost;

import permission.ui.PermissionUiController;

import widget2.WidgetConfigActivity;
import widget2.WidgetFeatureFlags;
import widget2.WidgetHost;
import widget2.WidgetSize;

import app.log.Logger;

import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.view.YoSwitch;
import yo.location.ui.mp.search.LocationPickerActivity;

/**
 * Controls the widget configuration screen: the settings controls and a live preview of the widget.
 */
public class WidgetConfigurator
{
    private final Activity activity;
    private PermissionUiController permissionHelper;
    private final WidgetSettingsPanel settingsPanel;

    private String locationId;

    private boolean createMode;
    private boolean hideLocation;
    private BackgroundLocationDialog locationRequest;

    private int widgetId;
    private int widgetType;

    private YoSwitch boldFontSwitch;
    private YoSwitch showControlsSwitch;
    private YoSwitch showLocationSwitch;
    private YoSwitch roundedCornersSwitch;

    private WidgetSettings settings;
    private WidgetSettings originalSettings;
    private WidgetController widgetController;
    public Runnable finishAction = null;
    private WidgetFeatureFlags featureFlags = new WidgetFeatureFlags();
    private TextView locationNameView;

    private SeekBar alphaSeekBar;

    public WidgetConfigurator(Activity activity)
    {
        super();
        this.activity = activity;
        permissionHelper = new PermissionUiController(activity);
        settingsPanel = new WidgetSettingsPanel(activity);
    }

    private void createWidgetController()
    {
        // Guards against building a second controller; the preview controller must be created only
        // once per screen.
        StringUtils.check(widgetController == null, "Widget controller NOT null");
        ImageView wallpaper = (ImageView)activity.findViewById(R.id.preview_background);
        Drawable d = loadWallpaperDrawable();
        if (d != null) wallpaper.setImageDrawable(d);

        // The info is the entry added to the cloned settings in initViews, so the preview reflects
        // unsaved edits.
        WidgetInfo info = settings.findWidget(widgetId);
        widgetController = YoHost.getInstance().getSettings().createController(activity, widgetType, info);
        // The theme is applied before start() so the first rendered frame already uses the edited
        // settings.
        widgetController.setTheme(settings);
        // The preview controller is inactive with updates off, so it draws only on demand and
        // never pushes to the home screen.
        widgetController.setUpdatesEnabled(false);
        widgetController.setActive(false);
        widgetController.updateDispatcher.add(this::onWidgetModelChanged);
        widgetController.setNewWidget(true);
        // Listener is attached before start() so a model change during start still refreshes the
        // preview.
        widgetController.start();
        updatePreview();
    }

    private void onWidgetModelChanged(Event event)
    {
        updatePreview();
    }

    private void onBoldFontChanged(CompoundButton button, boolean checked)
    {
        settings.setBoldFont(checked);
        updatePreview();
    }

    private void onShowControlsChanged(CompoundButton button, boolean checked)
    {
        WidgetInfo info = settings.findWidget(widgetId);
        Objects.requireNonNull(info).setShowControls(checked);
        updatePreview();
    }

    private void onCreateWidgetClicked()
    {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        // On API 29 and later a widget showing "#home" needs background location when home follows
        // the device position or no fixed home exists; otherwise the widget can be created at
        // once.
        if (Build.VERSION.SDK_INT >= 29
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                && "#home".equals(locationId)
                && (locationManager.isGeoLocationEnabled() || !locationManager.isFixedHomeDefined())) {
            // Creation resumes from permissionDialogListener after the dialog closes.
            requestLocationPermission();
            return;
        }
        createWidgetAndFinish();
    }

    private void createWidgetAndFinish()
    {
        if (Logger.enabled) Logger.log("createWidgetAndFinish(), widgetId=" + widgetId);
        // Settings are saved before the location check, so they persist even if the check throws.
        saveSettings();
        // A location id that is empty after stripping the prefix is rejected rather than stored in
        // the result.
        if ("".equals(LocationId.stripGn(locationId))) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        // Without a location selector the host supplies the finish step, and no result intent is
        // returned here.
        if (hideLocation) {
            finishAction.run();
            return;
        }

        YoHost.getInstance().getSettings().finishConfig(widgetType, widgetId, locationId, showControlsSwitch.isChecked());

        Intent result = buildResultIntent();
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    public void setFeatureFlags(WidgetFeatureFlags flags) {
        featureFlags = flags;
    }

    private void saveSettings()
    {
        WidgetSettings settings1 = YoHost.getInstance().getModel().getWidgetSettings();
        // The seek bar measures transparency, so it is inverted: progress 30 gives alpha 1 - 0.30
        // = 0.7.
        settings1.setBackgroundAlpha(1 - alphaSeekBar.getProgress() / 100f);
        settings1.setIconSet(settingsPanel.getIconSet());
        settings1.setShowControls(showControlsSwitch.isChecked());
        settings1.setBackgroundColor(settings.getBackgroundColor());
        settings1.setTextColor(settings.getTextColor());
        // The device theme is offered only from API 31; reaching here with it on older systems is
        // a state error.
        if (settings.getTheme() == WidgetSettings.Theme.THEME_DEVICE
                && Build.VERSION.SDK_INT < 31) {
            throw new IllegalArgumentException("Old devices can not have DEVICE theme");
        }
        settings1.setTheme(settings.getTheme());
        settings1.setRoundedCorners(settings.getRoundedCorners());
        settings1.setBoldFont(boldFontSwitch.isChecked());

        // Both the preview controller and the live controller for this widget id are told about
        // the change.
        updateControllerSettings();
        updateControllerById();

        YoHost.getInstance().getSettings().finishConfig(widgetType, widgetId, locationId, showControlsSwitch.isChecked());
    }

    private void setupCreateButton()
    {
        // selected location
        locationId = "#home";
        if (!createMode)
        {
            WidgetInfo widgetInfo = settings.findWidget(widgetId);
            locationId = widgetInfo.locationId;
        }

        updateLocationTitle();

        // This local shadows the field: it is the shared model settings, while this.settings is
        // the edited clone.
        WidgetSettings settings = YoHost.getInstance().getModel().getWidgetSettings();

        // transparency
        ViewUtils.setVisible(alphaSeekBar, settings.getTheme() != WidgetSettings.Theme.THEME_DEVICE);
        // Inverse of the alpha mapping: alpha 0.7 shows progress 30.
        alphaSeekBar.setProgress((int)((1 - settings.getBackgroundAlpha()) * 100));
        // Copies the stored alpha into the clone so the preview starts from the saved value.
        this.settings.setBackgroundAlpha(settings.getBackgroundAlpha());
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Runs for programmatic changes too, such as the reset in themeListener, so the
                // clone always tracks the bar.
                WidgetConfigurator.this.settings.setBackgroundAlpha(1 - (float)(seekBar.getProgress()) / 100);
                updateControllerSettings();
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        Button createButton = (Button) activity.findViewById(R.id.create_widget_button);
        createButton.setText(Localizer.get("OK"));
        // Without a location selector the button gets a fixed label instead of the default text.
        if (hideLocation) createButton.setText(Localizer.localize("Create Widget"));
        createButton.setOnClickListener(this::onCreateButtonClicked);
    }

    private boolean isDeviceThemeBlocked(WidgetSettings.Theme theme) {
        // Location-bearing widget types hide the font section under the device theme.
        return theme == WidgetSettings.Theme.THEME_DEVICE
                && isLocationWidgetType();
    }

    private boolean isLocationWidgetType() {
        // Widget types 1, 2, 5 and 6 carry a location; type 3 is also location-editable but is
        // handled separately in initViews.
        return widgetType == 2 || widgetType == 1
                || widgetType == 6
                || widgetType == 5;
    }

    private void onColorChanged(int color)
    {
        settings.setBackgroundColor(color);
        settingsPanel.setBackgroundColor(color);
        updatePreview();
    }

    private void onTextColorChanged(int color)
    {
        settings.setTextColor(color);
        settingsPanel.setTextColor(color);
        updatePreview();
    }

    private Intent buildResultIntent()
    {
        // Return the result
        Intent result = new Intent();
        // The result names the widget id and the chosen location so the caller can bind the new
        // widget.
        result.setClass(activity, WidgetConfigActivity.class);
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        result.putExtra("selectedId", locationId);
        result.putExtra("showControls", showControlsSwitch.isChecked());
        result.putExtra("showLocation", showLocationSwitch.isChecked());
        return result;
    }

    private void updateLocationTitle()
    {
        if (hideLocation) return;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.getOrNull(locationId);
        // Unknown ids fall back to an empty label.
        String label = info != null ? info.formatTitle() : "";
        // For "#home" the label is "Home", followed by the resolved home location's title in
        // parentheses when one exists.
        if (locationId.equalsIgnoreCase("#home"))
        {
            label = Localizer.localize("Home");
            String homeId = locationManager.resolveHomeId();
            String realLabel = homeId != null && (info = LocationInfoCollection.getOrNull(homeId)) != null ? info.formatTitle() : null;
            if (realLabel != null) label += " (" + realLabel + ")";
        }
        locationNameView.setText(label);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            // location picker
            case 2:
            {
                String locationId = data.getStringExtra("locationId");
                StringUtils.checkNotNull(locationId, "locationId null");
                onLocationPicked(locationId);
                break;
            }
        }
    }

    public void onColorPickerResult(int requestCode, int data)
    {
        // Called before applying the colour; onColorChanged refreshes the preview afterwards.
        updateControllerSettings();
        // Any request code other than the background colour id is treated as the text colour.
        if (requestCode == R.id.background_color)
        {
            onColorChanged(data);
        }
        else
        {
            onTextColorChanged(data);
        }
    }

    private void updateControllerSettings()
    {
        WidgetController controller = widgetController;
        if(controller instanceof ForecastWidgetController) {
            ((ForecastWidgetController) controller).updateWidget();
        }
    }

    private void updateControllerById() {
        // Looks up the controller of the real placed widget, distinct from the preview controller.
        WidgetController controller = YoHost.getInstance().getSettings().getController(widgetId);
        if(controller instanceof ForecastWidgetController) {
            ((ForecastWidgetController) controller).updateWidget();
        }
    }

    private void onLocationClicked(View view)
    {
        openLocationPicker();
    }

    private Drawable loadWallpaperDrawable()
    {
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        Drawable d = null;
        // A failing wallpaper read leaves the preview with its default background.
        try
        {
            d = wm.getDrawable();
        }
        catch(Exception e)
        {
            // no wallpaper available
        }
        return d;
    }

    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        activity.startActivityForResult(intent, 2);
        // Zero animations make the picker appear without a transition.
        activity.overridePendingTransition(0, 0);
    }

    private void requestLocationPermission() {
        locationRequest = new BackgroundLocationDialog(permissionHelper, 2);
        locationRequest.setMessage(Localizer.localize("YoWindow widgets are not able to display your current location."));
        locationRequest.resultEvent.addListener(permissionDialogListener);
        locationRequest.show();
    }

    private EventListener permissionDialogListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            // The dialog reference is cleared before continuing so a later request starts fresh.
            int result = locationRequest.getResult();
            locationRequest = null;
            // Result 3 aborts creation; any other result still creates the widget, with or without
            // the permission.
            if (result == 3) return;
            createWidgetAndFinish();
        }
    };


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for requests this controller did not start are left alone.
        if (!permissionHelper.hasCallback(requestCode)) return;
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onPause() {
        // In edit mode leaving the screen saves; in create mode only the create button saves.
        if (!createMode) saveSettings();
    }

    public void onDestroy()
    {
        if (Logger.enabled) Logger.log("WidgetConfigurationActivity.onDestroy()");
        if (widgetController != null)
        {
            // The preview controller is disposed so it stops listening to the model.
            widgetController.dispose();
            widgetController = null;
        }
        settingsPanel.release();
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        // Releases the wallpaper bitmap loaded for the preview background.
        if (wm != null) wm.forgetLoadedWallpaper();
        permissionHelper.reset();
        permissionHelper = null;
    }

    public void initViews()
    {

        TextView loc_title = activity.findViewById(R.id.location_title);
        loc_title.setText(Localizer.localize("Location"));
        loc_title.setVisibility(hideLocation ? View.GONE : View.VISIBLE);
        this.locationNameView = activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(this::onLocationClicked);
        View location_property = activity.findViewById(R.id.location_property);
        location_property.setVisibility(hideLocation ? View.GONE : View.VISIBLE);
        boldFontSwitch = activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(Localizer.localize("Bold font"));
        showLocationSwitch = activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(featureFlags.showLocationEnabled ? View.VISIBLE : View.GONE);
        if (!hideLocation) {
            showLocationSwitch.setText(Localizer.localize("Show Location"));
            showLocationSwitch.setChecked(true);
        }

        showControlsSwitch = activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(Localizer.localize("Show controls"));
        showControlsSwitch.setVisibility(featureFlags.showControlsEnabled ? View.VISIBLE : View.GONE);
        if (hideLocation) showControlsSwitch.setVisibility(View.GONE);
        ((TextView)activity.findViewById(R.id.weather_icons_label)).setText(Localizer.localize("Weather icons"));
        ((TextView)activity.findViewById(R.id.theme_label)).setText(Localizer.localize("Theme"));
        originalSettings = YoHost.getInstance().getModel().getWidgetSettings();
        WidgetInfo info = originalSettings.findWidget(widgetId);
        // A widget not yet in the settings gets a fresh entry defaulting to "#home".
        if (info == null) info = new WidgetInfo(widgetId, widgetType, "#home");

        boldFontSwitch.setChecked(originalSettings.getBoldFont());
        boldFontSwitch.setOnCheckedChangeListener(this::onBoldFontChanged);

        // Edits go to a clone so the stored settings change only when saveSettings runs.
        settings = (WidgetSettings)originalSettings.clone();
        settings.addWidget(info);
        settingsPanel.setOriginalSettings(originalSettings);
        settingsPanel.setSettings(settings);
        settingsPanel.setLocationEditable(isLocationWidgetType() || widgetType == 3);
        settingsPanel.updateControls();

        if (createMode)
        {
            boolean showControls = false;
            // Type 3 always starts with controls off; other types inherit the stored default.
            if (widgetType != 3) {
                showControls = originalSettings.getShowControls();
            }
            showControlsSwitch.setChecked(showControls);
            info.setShowControls(showControls);
        }
        else
        {
            showControlsSwitch.setChecked(info.getShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener(this::onShowControlsChanged);
        alphaSeekBar = activity.findViewById(R.id.background_alpha_seekBar);


        String setName = originalSettings.getIconSet();
        settingsPanel.setIconSet(setName);
        ((TextView)activity.findViewById(R.id.background_alpha_label)).setText(Localizer.localize("Transparency"));
        roundedCornersSwitch = activity.findViewById(R.id.rounded_corners);
        // On API 31 and later the system rounds widget corners, so the switch is hidden and
        // rounding forced on.
        boolean noRuleForRoundedCorners = Build.VERSION.SDK_INT >= 31;
        ViewUtils.setVisible(roundedCornersSwitch, !noRuleForRoundedCorners);
        if (noRuleForRoundedCorners) {
            originalSettings.setRoundedCorners(true);
            settings.setRoundedCorners(true);
        }
        roundedCornersSwitch.setChecked(originalSettings.getRoundedCorners());
        roundedCornersSwitch.setText(Localizer.localize("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener(this::onRoundedCornersChanged);
        activity.findViewById(R.id.create_widget_button).setVisibility(createMode ? View.VISIBLE : View.GONE);
        // Must follow the alphaSeekBar lookup, since it configures that bar.
        setupCreateButton();
        // Built last so the preview sees every value set above.
        createWidgetController();
        settingsPanel.iconSetEvent.add(iconSetListener);
        settingsPanel.themeEvent.add(themeListener);
        updateThemeDependentViews(settingsPanel.getTheme());
    }

    private EventListener<String> iconSetListener = new EventListener<String>()
    {
        @Override
        public void onEvent(String setName)
        {
            settings.setIconSet(setName);
            updatePreview();
        }
    };

    private void onCreateButtonClicked(View view) {
        onCreateWidgetClicked();
    }

    private EventListener<WidgetSettings.Theme> themeListener = new EventListener<WidgetSettings.Theme>()
    {
        @Override
        public void onEvent(WidgetSettings.Theme theme)
        {
            // Non-custom themes reset the bar to the stored alpha.
            if (WidgetSettings.Theme.THEME_CUSTOM.getCode() != theme.getCode()) {
                alphaSeekBar.setProgress((int) ((1 - settings.getBackgroundAlpha()) * 100));
            }
            // The theme event can arrive before the preview controller exists.
            if (widgetController == null) return;

            updateControllerSettings();
            updatePreview();
            updateThemeDependentViews(theme);
        }
    };

    private void updateThemeDependentViews(WidgetSettings.Theme theme) {
        View font_section = activity.findViewById(R.id.font_section);
        // The font section needs both its feature flag and a theme that does not block it.
        ViewUtils.setVisible(font_section, featureFlags.fontSectionEnabled && !isDeviceThemeBlocked(theme));

        // The device theme supplies its own colours, so colour and transparency controls are
        // hidden.
        boolean isDeviceTheme = theme == WidgetSettings.Theme.THEME_DEVICE;
        ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_label), !isDeviceTheme);
        ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_seekBar), !isDeviceTheme);
        ViewUtils.setVisible(activity.findViewById(R.id.background_color), !isDeviceTheme);
        ViewUtils.setVisible(activity.findViewById(R.id.text_color), !isDeviceTheme);
        ViewUtils.setVisible(activity.findViewById(R.id.weather_icons_label), !isDeviceTheme);
        ViewUtils.setVisible(activity.findViewById(R.id.icon_colors_items), !isDeviceTheme);
    }

    private void onRoundedCornersChanged(CompoundButton button, boolean value) {
        settings.setRoundedCorners(value);
        updateControllerSettings();
        updatePreview();
    }

    private void updatePreview()
    {
        ViewGroup topView = (ViewGroup)activity.findViewById(R.id.preview);
        ViewGroup previewHolder = (ViewGroup)activity.findViewById(R.id.preview_holder);
        RemoteViews remoteViews = widgetController.createRemoteViews();
        if (remoteViews == null) throw new IllegalStateException("remoteViews is null");
        WidgetHost widgetHost = YoHost.getInstance().getSettings();
        int sdkVersion = Build.VERSION.SDK_INT;
        AppWidgetManager wm = AppWidgetManager.getInstance(activity);
        Bundle options = wm.getAppWidgetOptions(widgetId);
        WidgetSize widgetSize = null;
        if (options != null) {
            // Options from the host may be missing or incomplete, so validity is checked before
            // use.
            widgetSize = new WidgetSize(options);
        }
        // Falls back to the host's default size for this widget type.
        if (widgetSize == null || !widgetSize.isValid()) widgetSize = widgetHost.getWidgetSize(activity, widgetType);
        widgetController.setWidgetOptions(widgetSize);
        View content = remoteViews.apply(activity.getApplicationContext(), previewHolder);
        boolean isPortrait =  (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // The widget size is in dp and converted to pixels for the current orientation.
        int width = DisplayUtils.dpToPx(activity, (isPortrait ? widgetSize.portraitWidth : widgetSize.landscapeWidth));
        int height = DisplayUtils.dpToPx(activity, (isPortrait ? widgetSize.portraitHeight : widgetSize.landscapeHeight));
        FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) previewHolder.getLayoutParams();
        frameLayout.width  = width;
        frameLayout.height = height;
        previewHolder.setLayoutParams(frameLayout);
        RelativeLayout.LayoutParams topViewLayout = (RelativeLayout.LayoutParams)topView.getLayoutParams();
        // The outer view is the preview height plus the content margin above and below.
        topViewLayout.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        topView.setLayoutParams(topViewLayout);
        previewHolder.removeAllViews();
        if (sdkVersion >= 31) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.transparent_rect);
            Objects.requireNonNull(drawable);
            // mutate() keeps the corner radius change from altering other users of the same
            // drawable.
            GradientDrawable rect = (GradientDrawable) drawable.mutate();
            int radius = activity.getResources()
                    .getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
            rect.setCornerRadius(radius);
            previewHolder.setBackground(rect);
            // Clipping to the rounded background imitates the system widget corners on API 31 and
            // later.
            previewHolder.setClipToOutline(true);
        }
        previewHolder.addView(content);
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public int getWidgetType() {
        return widgetType;
    }

    /**
     * The widget id the configurator edits under its "color" name (the app's widget settings give
     * the preview -100, an id no real widget has).
     */
    public int getColor() {
        return widgetId;
    }

    public void setColor(int color) {
        setWidgetId(color);
    }

    public void setHideLocation(boolean hideLocation) {
        this.hideLocation = hideLocation;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    private void onLocationPicked(String locationId) {
        Logger.log(locationId + " tapped");
        this.locationId = locationId;
        WidgetInfo info = settings.findWidget(widgetId);
        // The edited clone's widget entry takes the new location so the preview uses it.
        info.locationId = this.locationId;

        if (widgetController != null)
        {
            widgetController.selectLocation();
            // Weather for the new location is loaded so the preview can show it.
            widgetController.getWidgetInfo().getLocation().weather.loadWeather(false, 0L, false);
        }
        updateLocationTitle();
    }
}
