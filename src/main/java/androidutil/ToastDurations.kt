package androidutil

import toast.ToastUtil

/**
 * A toast's duration from whether the message must stay long.
 */
object ToastDurations {
    @JvmStatic
    fun toDuration(longDuration: Boolean): Int = ToastUtil.getDuration(!longDuration)
}
