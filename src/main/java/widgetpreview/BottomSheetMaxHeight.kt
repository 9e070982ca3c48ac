package widgetpreview

import android.content.res.Resources
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The sheet's greatest height in pixels. The material library here has no maxHeight, so the sheet
 * stops expanding that far above the screen's bottom instead (fitToContents off, expandedOffset).
 */
internal var BottomSheetBehavior<*>.maxHeight: Int
    get() = Resources.getSystem().displayMetrics.heightPixels - expandedOffset
    set(value) {
        isFitToContents = false
        expandedOffset = maxOf(0, Resources.getSystem().displayMetrics.heightPixels - value)
    }
