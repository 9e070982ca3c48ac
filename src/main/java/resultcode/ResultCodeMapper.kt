package resultcode

import android.app.Activity

/** A platform result code in the view models' own codes: OK is 10, cancelled 11, others pass through. */
object ResultCodeMapper {
    @JvmStatic
    fun toResultCode(resultCode: Int): Int = when (resultCode) {
        Activity.RESULT_OK -> 10
        Activity.RESULT_CANCELED -> 11
        else -> resultCode
    }
}
