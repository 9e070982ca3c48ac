package yo.activity

/**
 * An intent that the main activity can't open, such as a content uri that no longer resolves.
 */
class YoActivityInputException(message: String) : Exception(message)
