/*
 * Lazily builds one WeatherPanel from the context's panel model, named "background", passive and
 * non-interactive. createBackground replaces any earlier one, and getBackground returns null until
 * then.
 */
package app.wallpaper;

import wallpapermodel.WallpaperContext;

import app.weather.panels.WeatherPanel;

public class SimpleBackgroundHolder {
    private WeatherPanel background;
    private WallpaperContext context;

    public SimpleBackgroundHolder(WallpaperContext context) {
        this.context = context;
    }

    public WeatherPanel createBackground() {
        WeatherPanel bg = new WeatherPanel(context.getPanelModel());
        this.background = bg;
        bg.setName("background");
        bg.passive = true;
        bg.setInteractive(false);
        return bg;
    }

    public WeatherPanel getBackground() {
        return this.background;
    }
}
