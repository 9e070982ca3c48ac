package viewmodel

/**
 * A toast a view model asks its screen to show; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
 */
class ToastState(val text: String, val duration: Int)
