package app.common

/** A warning under a tag. */
fun logWarning(tag: String, message: String) = Log2.warning(tag, message)
