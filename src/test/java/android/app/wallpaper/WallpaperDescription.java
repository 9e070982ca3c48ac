package android.app.wallpaper;

/**
 * Stands for SDK 36's wallpaper description, which android-all 15 lacks: Robolectric 4.18.1's wallpaper-manager
 * shadow names it in its signatures, so WallpaperManager cannot load without it (robolectric issue 11520).
 * Nothing calls it.
 */
public final class WallpaperDescription {
}
