/*
 * Mutable holder for the notification's ids, color and texts, zero or empty by default; toString
 * shows only the top and bottom text.
 */
package app.notification3

class NotificationText(
    var iconId: Int = 0,
    var notificationIconId: Int = 0,
    var color: Int = 0,
    var topText: String = "",
    var bottomText: String = "",
    var timeText: String = ""
) {
    override fun toString(): String {
        return "top=$topText, bottom=$bottomText"
    }
}
