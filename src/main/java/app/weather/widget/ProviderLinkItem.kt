/*
 * Renders a button with an antenna icon, labeled with the weather station or provider name, that
 * opens the weather link's URL when pressed. onAttach applies the label style and subscribes the
 * press listener, and onDetach unsubscribes it. update recomputes the label and makes the button
 * interactive only when a URL exists.
 */
package app.weather.widget

import app.common.App
import app.state.Devices
import app.locale.localize
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureSprite
import app.ui.Button2
import yo.lib.mp.model.weather.WeatherManager

class ProviderLinkItem : BaseWeatherItem() {

    /**
     * Presses do nothing unless the inspector is interactive and the current weather has a link
     * with a non-null URL; opening is posted to the thread controller rather than run inside the
     * event.
     */
    private val linkListener = EventListener<Event> {
        if (!inspector.isInteractive) return@EventListener
        val link = inspector.momentModel.weather.link
        if (link == null) return@EventListener
        val url = link.getUrl() ?: return@EventListener

        App.threadController.post {
            Devices.openUrl(url)
        }
    }

    private var antenna: TextureSprite? = null

    private val button by lazy {
        val stage = inspector.requireStage()
        val f = stage.uiManager.dpiScale
        Button2().apply {
            name = "yo-transparent-button"
            init()
            isPressable = true
            frame = 0
            setAlphaName("alpha")
            setColorName("color")
            scale = 1 * f
            x = 0f
            y = 0f
            cornerRadius = 50 * f
        }
    }

    override val container: DisplayObject
        get() = button

    /**
     * The antenna sprite comes from the stage atlas once and is cached, so repeated updates reuse
     * a single icon.
     */
    private fun getAntenna(): TextureSprite {
        val result = antenna
        if (result != null) return result
        val stage = inspector.requireStage()
        return stage.getAtlas().getSprite("antenna").apply { setSizeMode(2) }.also { antenna = it }
    }

    override fun onAttach() {
        button.fontStyle = inspector.labelStyle
        button.onPress.add(linkListener)
    }

    override fun onDetach() {
        button.onPress.remove(linkListener)
    }

    override fun update() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        // Throws if the location has no resolved city info.
        val city = momentModel.location.resolveCityInfo()!!
        val station = city.getStationInfo()
        val provider = weather.providerId
        val link = weather.link
        val url = link?.getUrl()
        button.isInteractive = url != null
        // Station name wins unless the weather is substituted, then the short provider name, then
        // localized Unknown.
        val text = when {
            station != null && !weather.isSubstituted() -> station.getName()
            provider != null -> WeatherManager.getShortProviderName(provider)
            else -> null
        } ?: localize("Unknown")
        button.ensureLabel().setText(text)
        button.setIcon(getAntenna())
        button.validate()
    }
}
