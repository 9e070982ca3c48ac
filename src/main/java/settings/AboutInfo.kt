package settings

import app.locale.Localizer
import app.state.Devices

/**
 * The texts the About page asks for through its script bridge.
 */
class AboutInfo {
    fun buildVersion(): String = Localizer.get("Version") + " " + Devices.getVersionName()

    fun facebookString(): String = Localizer.get("Facebook")

    fun forPdaString(): String = Localizer.get("For phones and tablets")

    fun madeInRussia(): String = Localizer.get("Made in Russia")
}
