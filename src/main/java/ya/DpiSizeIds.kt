package ya

import yo.app.R

/**
 * Raw resource ids of the icon atlas per density id 0 to 4: the image (ui icons) and its region
 * table (icons). All densities share one placeholder atlas.
 */
object DpiSizeIds {
    @JvmField val uiIconsDpi0 = R.raw.ui_icons
    @JvmField val uiIconsDpi1 = R.raw.ui_icons
    @JvmField val uiIconsDpi2 = R.raw.ui_icons
    @JvmField val uiIconsDpi3 = R.raw.ui_icons
    @JvmField val uiIconsDpi4 = R.raw.ui_icons
    @JvmField val iconsDpi0 = R.raw.icons
    @JvmField val iconsDpi1 = R.raw.icons
    @JvmField val iconsDpi2 = R.raw.icons
    @JvmField val iconsDpi3 = R.raw.icons
    @JvmField val iconsDpi4 = R.raw.icons
}
