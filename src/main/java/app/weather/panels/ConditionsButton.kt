/*
 * Shows a button naming where the current weather comes from, with an antenna icon, and opens the
 * weather's link when it is pressed. build attaches the press listener and dispose removes it, so
 * the two must be called as a pair. update rebuilds visibility, label and interactivity from the
 * host's moment model. The press handler reads the link again at press time instead of keeping the
 * one seen by the last update.
 */
package app.weather.panels

import app.common.App
import app.common.Log2
import app.ui.Button2
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.weather.WeatherManager

class ConditionsButton() : WeatherPanelBase() {
    override fun build() {
        button.onPress.add(linkListener)
        button.fontStyle = getHost().getButtonFontStyle()
    }

    /**
     * The button shows only when weather is present and not expired; while hidden, the label and
     * icon keep whatever the last visible update set.
     */
    override fun update() {
        val context = getHost().momentModel
        val weather = context.weather
        // A missing city info hides the button.
        val cityInfo = context.location.resolveCityInfo()
        if (cityInfo == null) {
            button.setVisible(false)
            return
        }
        val stationInfo = cityInfo.stationInfo
        val isVisibleResult = weather.have && !weather.isExpired
        if (isVisibleResult) {
            val providerId = weather.provider.id
            val linkUrl = weather.link?.getUrl()
            // Presses are accepted only when the weather carries a link that has a URL.
            button.setInteractive(linkUrl != null)
            var conditionsNameText: String? = null
            // The label is chosen in order: the station name for unsubstituted weather, then the
            // provider's short name, then the localized "Unknown". For example, substituted
            // weather with a provider id shows the provider's short name.
            if (stationInfo != null && !weather.isSubstituted) {
                conditionsNameText = stationInfo.name
            } else if (providerId != null) {
                conditionsNameText = WeatherManager.getShortProviderName(providerId)
            }
            if (conditionsNameText == null) {
                conditionsNameText = Localizer.localize("Unknown")
            }
            button.ensureLabel().setText(conditionsNameText)
            button.setIcon(getAntenna())
            button.validate()
        }
        button.setVisible(isVisibleResult)
    }

    override fun dispose() {
        button.onPress.remove(linkListener)
    }

    override fun getView(): DisplayObject {
        return button
    }

    /**
     * The height scales with DPI, so a dpiScale of 2 gives a content height of 100; the minimum
     * sizes are zeroed so the content alone sets the size.
     */
    private val button = Button2().apply {
        val iconScale = Stage.getInstance().uiManager.dpiScale
        name = "yo-transparent-button"
        init()
        setAlphaName("alpha")
        setColorName("color")
        setMinHeight(0f)
        setMinWidth(0f)
        contentHeight = 50 * iconScale
    }

    /**
     * Creates the atlas sprite on the first call and returns that same instance on every later
     * call.
     */
    private fun getAntenna(): TextureSprite {
        if (this.antenna == null) {
            var sprite = Stage.getInstance().getAtlas().getSprite("antenna")
            sprite.setSizeMode(2)
            this.antenna = sprite
        }
        return this.antenna!!
    }

    private val linkListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Presses are ignored while the host is not interactive or the weather has no link.
            // The URL is opened through the thread controller, which logs an error instead when
            // the link has no URL.
            if (!getHost().isInteractive()) return
            val model = getHost().momentModel
            val weather = model.weather
            val link = weather.link ?: return
            val linkUrl = link.getUrl()
            val threadController = App.getThreadController()
            threadController.post {
                if (linkUrl == null) {
                    Log2.error("url missing")
                    return@post
                }
                Devices.openUrl(linkUrl)
            }
        }
    }

    private var antenna: TextureSprite? = null
}
