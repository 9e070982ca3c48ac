package app.weather.widget;

import font.TextField;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Weather item that shows its label in a text field.
 */
public abstract class WeatherTextItem extends BaseWeatherItem {
    /**
     * The text view used to show the text of the item.
     *
     * @return The text view of the item.
     */
    protected abstract TextField getTextField();

    /**
     * Applies the color and alpha values from the inspector to the text view.
     * Called from update and refresh.
     */
    private final void applyColorAndAlpha() {
        getTextField().setColor(getInspector().getMultColor());
        getTextField().setAlpha(getInspector().getAlpha());
    }

    public abstract String getLabel();

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public DisplayObject getContainer() {
        // The text field serves as the container, with no wrapper added.
        return getTextField();
    }

    @Override
    public void update() {
        // Sets the text before color and alpha; the label is read again on every update.
        getTextField().setText(getLabel());
        applyColorAndAlpha();
    }

    @Override
    public void refresh() {
        // Lighter than update: reapplies color and alpha only, leaving the text as it is.
        applyColorAndAlpha();
    }
}
