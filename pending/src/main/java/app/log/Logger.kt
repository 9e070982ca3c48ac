package app.log

import app.common.Log2

object Logger {
    private const val logTag = "Comments"
    private var enabled = true

    fun log(tag: String, message: String) {
        Log2.log(tag + "::" + message)
    }

    fun logWithTag(tag: String, message: String) {
        // The tag is prefixed with the fixed logTag, so every tagged line shares one searchable
        // root.
        Log2.logTagged(logTag + "::"+ tag, message)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

}
