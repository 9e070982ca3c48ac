package yo.wallpaper;

/**
 * Reuses the wallpaper settings screen unchanged under a separate activity class.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
