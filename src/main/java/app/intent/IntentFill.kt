/*
 * Copies a result intent's data URI, MIME type and extras onto this object and returns it; a null
 * intent changes nothing.
 */
package app.intent

import android.content.Intent
import app.data.result.ActivityResultData
import app.util.Bundle2
import bundle.BundleMapper

fun ActivityResultData.fillFromIntent(intent: Intent?): ActivityResultData {
    if (intent == null) return this
    uri = intent.data?.toString()
    type = intent.type
    extras = intent.extras?.let { Bundle2(BundleMapper.toMap(it)) } ?: Bundle2()
    return this
}
