package sound

import yo.wallpaper2.WallpaperOptions

/**
 * The sound of landscapes shown outside the app (live wallpaper, dream): its volume option.
 */
object WallpaperAudio {
    val volume: Float
        get() = WallpaperOptions.sound.volume
}
