package resultdata

import android.content.Intent
import app.data.result.ActivityResultData
import app.intent.fillFromIntent

/** A result's uri, type and extras read from the intent a screen returned. */
object ResultDataReader {
    @JvmStatic
    fun fillFromIntent(result: ActivityResultData, intent: Intent?): ActivityResultData = result.fillFromIntent(intent)
}
