/*
 * Stand-in for the system's wallpaper host as a WallpaperService.Engine sees it. Robolectric never attaches an engine
 * (the system's IWallpaperEngine wrapper is absent), so the engine's own questions about that attachment would fail;
 * here an engine is the home screen's wallpaper, not a preview. Registered in src/test/resources/robolectric.properties.
 */
package stubs.wallpaper;

import android.service.wallpaper.WallpaperService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class HeadlessWallpaperEngine {
    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
