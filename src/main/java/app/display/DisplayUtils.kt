package app.display

import android.content.Context
import android.util.TypedValue
import android.view.View
import kotlin.math.roundToInt

/**
 * Conversions between dp and pixels on the Android side, and the view's layout direction.
 */
object DisplayUtils {

    /** Exact alarms may be set (the alarm clock's permission). */
    fun canScheduleExactAlarms(context: Context): Boolean = AlarmPermissionUtils.hasPermission(context)

    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Rounded to whole pixels.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPxFloat(context, dp).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    /** For a fragment's activity, which must be there. */
    @JvmName("dpToPxOfActivity")
    fun dpToPx(context: Context?, dp: Int): Int = dpToPx(checkNotNull(context), dp)

    @JvmStatic
    fun dpToPxInt(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun getPixelSize(context: Context, dimenId: Int): Int = context.resources.getDimensionPixelSize(dimenId)

    @JvmStatic
    fun isLayoutRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * A translationX of axisStart + offset, mirrored for RTL.
     */
    fun translationAtStart(isRtl: Boolean, axisStart: Int, offset: Int): Float = translationAt(isRtl, axisStart, 0, offset)

    /**
     * A translationX of axisStart + x + offset, mirrored for RTL.
     */
    fun translationAt(isRtl: Boolean, axisStart: Int, x: Int, offset: Int): Float =
        mirroredValue(isRtl, axisStart + x + offset).toFloat()

    fun mirroredValue(isRtl: Boolean, value: Int): Int = if (isRtl) -value else value

    fun mirroredOffset(isRtl: Boolean, size: Int, spacing: Int): Int = mirroredValue(isRtl, size + spacing)

    @JvmStatic
    fun isRtl(view: View): Boolean = isLayoutRtl(view)

    // True when the configuration's ui mode is the night one.
    @JvmStatic
    fun isNightMode(config: android.content.res.Configuration): Boolean =
        (config.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES

    // Android 15 (API 35) draws every activity edge to edge, behind the system bars.
    @JvmStatic
    fun isEdgeToEdgeEnabled(activity: android.app.Activity): Boolean = android.os.Build.VERSION.SDK_INT >= 35
}
