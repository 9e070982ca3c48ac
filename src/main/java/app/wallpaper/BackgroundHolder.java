/*
 * Lazily builds one WeatherInspector from the context's panel model, named "background", passive,
 * non-interactive and not animated. createBackground replaces any earlier one, and getBackground
 * returns null until it is first called.
 */
package app.wallpaper;

import app.weather.widget.WeatherInspector;
import wallpapermodel.WallpaperContext;

public class BackgroundHolder {
    private WeatherInspector background;
    private WallpaperContext context;

    public BackgroundHolder(WallpaperContext context) {
        this.context = context;
    }

    public WeatherInspector createBackground() {
        WeatherInspector bg = new WeatherInspector(context.getPanelModel());
        this.background = bg;
        bg.setName("background");
        bg.passive = true;
        bg.setInteractive(false);
        bg.setAnimated(false);
        return bg;
    }

    public WeatherInspector getBackground() {
        return this.background;
    }
}
