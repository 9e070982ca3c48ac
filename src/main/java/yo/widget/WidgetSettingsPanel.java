/*
 * Builds one radio button per widget theme and one per icon set when constructed, then turns user
 * choices into events: a theme check is written into the current settings and dispatched on
 * themeEvent, and an icon-set click re-checks the icon buttons and is dispatched on iconSetEvent.
 * setSettings has to be called before updateControls, which reads the settings without a null
 * check. Until then, onThemeChecked ignores theme checks. release detaches the theme listener and
 * every observer of both signals.
 */
package yo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.locale.Localizer;
import lifecycle.ActivityCallbacks;
import rs.lib.mp.event.Signal;
import yo.app.R;

/**
 * The appearance part of the widget configuration screen: the theme, the weather icon set and,
 * for the custom theme, the background and text colours (picked in a dialog whose choice goes
 * back to the activity as onSizeChanged(button id, colour)).
 */
public class WidgetSettingsPanel {
    private static final String[] ICON_SETS = {"shape", "color"};
    /**
     * pickColor lists these in this order, so a dialog row's index picks the same entry here.
     */
    private static final int[] COLORS = {
            Color.WHITE, Color.BLACK, 0xff02192e, 0xff3d8bd9, 0xff2e7d32, 0xffc62828, 0xfff9a825, 0xff6a1b9a};

    public final Signal<String> iconSetEvent = new Signal<>();
    public final Signal<WidgetSettings.Theme> themeEvent = new Signal<>();

    private final Activity activity;
    private final RadioGroup themeGroup;
    private final RadioGroup iconItems;
    private final Button backgroundButton;
    private final Button textButton;
    private WidgetSettings originalSettings;
    private WidgetSettings settings;
    /**
     * Starts as "shape", the first entry of ICON_SETS, so getIconSet has a value before any
     * setIconSet call.
     */
    private String iconSet = "shape";
    private boolean locationEditable;

    public WidgetSettingsPanel(Activity activity) {
        this.activity = activity;
        themeGroup = activity.findViewById(R.id.theme_group);
        iconItems = activity.findViewById(R.id.icon_colors_items);
        backgroundButton = activity.findViewById(R.id.background_color);
        textButton = activity.findViewById(R.id.text_color);
        // The button's tag holds the Theme itself, which onThemeChecked reads back and
        // updateControls compares by identity; generateViewId gives each button an id, because
        // themeGroup.check and findViewById both work by id.
        for (WidgetSettings.Theme theme : WidgetSettings.Theme.values()) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setTag(theme);
            button.setText(Localizer.localize(themeName(theme)));
            themeGroup.addView(button);
        }
        // When the group's check is cleared, the id is -1 and findViewById returns null, which
        // onThemeChecked ignores.
        themeGroup.setOnCheckedChangeListener((group, id) -> onThemeChecked(group.findViewById(id)));
        for (String set : ICON_SETS) {
            RadioButton button = new RadioButton(activity);
            button.setTag(set);
            button.setText(Localizer.localize("color".equals(set) ? "Color" : "Monochrome"));
            // Unlike a theme check, every click dispatches, even when that set was already chosen.
            button.setOnClickListener(v -> setIconSetAndNotify((String) v.getTag()));
            iconItems.addView(button);
        }
        backgroundButton.setText(Localizer.localize("Background"));
        textButton.setText(Localizer.localize("Text"));
        backgroundButton.setOnClickListener(v -> pickColor(R.id.background_color));
        textButton.setOnClickListener(v -> pickColor(R.id.text_color));
    }

    /**
     * Returns the English key passed to Localizer.localize; any theme without its own case is
     * labelled "Device".
     */
    private static String themeName(WidgetSettings.Theme theme) {
        switch (theme) {
            case THEME_LIGHT:
                return "Light";
            case THEME_DARK:
                return "Dark";
            case THEME_CUSTOM:
                return "Custom";
            case THEME_DARK_COLOR:
                return "Dark color";
            default:
                return "Device";
        }
    }

    private void onThemeChecked(View button) {
        if (button == null || settings == null) return;
        WidgetSettings.Theme theme = (WidgetSettings.Theme) button.getTag();
        // updateControls checks the button for the theme already in settings, which fires this
        // listener; this return keeps that from dispatching themeEvent.
        if (settings.getTheme() == theme) return;
        settings.setTheme(theme);
        themeEvent.dispatch(theme);
    }

    private void pickColor(int buttonId) {
        String[] names = new String[COLORS.length];
        // The mask drops the alpha byte, so 0xff3d8bd9 is shown as "#3D8BD9" and Color.WHITE as
        // "#FFFFFF".
        for (int i = 0; i < COLORS.length; i++) names[i] = String.format("#%06X", COLORS[i] & 0xffffff);
        // The activity must implement ActivityCallbacks, or the cast throws ClassCastException
        // when a colour is tapped.
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> ((ActivityCallbacks) activity).onSizeChanged(buttonId, COLORS[which]))
                .show();
    }

    private void setIconSetAndNotify(String name) {
        setIconSet(name);
        iconSetEvent.dispatch(name);
    }

    public WidgetSettings.Theme getTheme() {
        // Falls back to originalSettings while no settings are set; with both unset this throws
        // NullPointerException.
        return settings == null ? originalSettings.getTheme() : settings.getTheme();
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String name) {
        iconSet = name;
        // Only the button whose tag equals name stays checked, so an unknown name leaves every
        // icon button unchecked.
        for (int i = 0; i < iconItems.getChildCount(); i++) {
            RadioButton button = (RadioButton) iconItems.getChildAt(i);
            button.setChecked(name.equals(button.getTag()));
        }
    }

    public void setBackgroundColor(int color) {
        // OR-ing in 0xff000000 makes a 24-bit value such as 0x3d8bd9 paint fully opaque; the label
        // is black on a background whose luminance is above 0.5, such as white, and white
        // otherwise.
        backgroundButton.setBackgroundColor(0xff000000 | color);
        backgroundButton.setTextColor(Color.luminance(0xff000000 | color) > 0.5f ? Color.BLACK : Color.WHITE);
    }

    public void setTextColor(int color) {
        textButton.setTextColor(0xff000000 | color);
    }

    public void setOriginalSettings(WidgetSettings originalSettings) {
        this.originalSettings = originalSettings;
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }

    public void setLocationEditable(boolean locationEditable) {
        this.locationEditable = locationEditable;
    }

    /**
     * Shows the settings' theme, icon set and colours.
     */
    public void updateControls() {
        // Checks the button whose tag is the settings' theme; when none matches, the current check
        // is left unchanged.
        for (int i = 0; i < themeGroup.getChildCount(); i++) {
            View button = themeGroup.getChildAt(i);
            if (button.getTag() == settings.getTheme()) themeGroup.check(button.getId());
        }
        setIconSet(settings.getIconSet());
        setBackgroundColor(settings.getBackgroundColor());
        setTextColor(settings.getTextColor());
    }

    public void release() {
        themeGroup.setOnCheckedChangeListener(null);
        iconSetEvent.removeAll();
        themeEvent.removeAll();
    }
}
