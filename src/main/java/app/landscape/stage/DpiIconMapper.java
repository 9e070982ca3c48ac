/*
 * Maps a density index from 0 to 4 onto an icon spec resource id, using two parallel tables: one
 * for landscape icons and one for UI icons. Each lookup wraps the chosen id in a DpiResource built
 * from the shared application context. Any index outside 0..4 throws IllegalStateException, and
 * its message also carries the scale ScreenDensity reports for that index.
 */
package app.landscape.stage;

import k5.DpiResource;
import rs.lib.mp.pixi.ScreenDensity;
import app.common.ContextHolder;
import ya.DpiSizeIds;
import app.state.IconSpec;

public final class DpiIconMapper {
   /**
    * Single shared instance, since the constructor is private.
    */
   public static final DpiIconMapper INSTANCE = new DpiIconMapper();

   private DpiIconMapper() {
   }

   public final IconSpec getIconSpec(int dpiId) {
      int specId;
      switch(dpiId) {
         case 0:
            specId = DpiSizeIds.iconsDpi0;
            break;
         case 1:
            specId = DpiSizeIds.iconsDpi1;
            break;
         case 2:
            specId = DpiSizeIds.iconsDpi2;
            break;
         case 3:
            specId = DpiSizeIds.iconsDpi3;
            break;
         case 4:
            specId = DpiSizeIds.iconsDpi4;
            break;
         default:
            throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + ScreenDensity.INSTANCE.getScale(dpiId));
      }

      // A new DpiResource is built on every call; nothing here caches it.
      return new DpiResource(ContextHolder.Companion.getContext(), specId);
   }

   /**
    * Uses the same 0..4 scheme as getIconSpec, but selects the UI icon ids.
    */
   public final IconSpec getUiIconSpec(int uiDpiId) {
      int uiSpecId;
      switch(uiDpiId) {
         case 0:
            uiSpecId = DpiSizeIds.uiIconsDpi0;
            break;
         case 1:
            uiSpecId = DpiSizeIds.uiIconsDpi1;
            break;
         case 2:
            uiSpecId = DpiSizeIds.uiIconsDpi2;
            break;
         case 3:
            uiSpecId = DpiSizeIds.uiIconsDpi3;
            break;
         case 4:
            uiSpecId = DpiSizeIds.uiIconsDpi4;
            break;
         default:
            throw new IllegalStateException("Unexpected uiDpiId=" + uiDpiId + ", dpiScale=" + ScreenDensity.INSTANCE.getScale(uiDpiId));
      }

      return new DpiResource(ContextHolder.Companion.getContext(), uiSpecId);
   }
}
