/*
 * Draws a bar with two text links: a social or photo-author credit on the left and the forecast
 * provider on the right. doInit binds to the screen's location and landscape holder, picks a
 * social link once at random and builds both labels. doLayout then works out the left text and URL
 * again from the current landscape on each pass, and refreshes the provider label. Location
 * changes, landscape swaps, landscape deltas and highlight toggles only call invalidate, so the
 * real work happens in the next layout. Taps act on release and open URLs through a post to the
 * main thread.
 */
package app.copyright

import app.common.App
import app.common.Log2
import app.state.Devices
import font.FontStyleFactory
import font.TextStyle
import app.hud.HudScreen
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.PixiEvent
import app.ui.UiControl
import ui.scroll.LabeledLayout
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.random.Random

class CopyrightBar (
    private val screen: HudScreen
) : UiControl() {
    /**
     * Must be assigned before init, because doInit creates both text fields from this style.
     */
    lateinit var fontStyle: TextStyle
    private lateinit var socialLabel: String
    private lateinit var socialUrl: String
    /**
     * The URL the left label opens. It is recomputed on every layout, and null turns off the tap
     * action while the label stays interactive.
     */
    private var linkUrl: String? = null
    private lateinit var location: Location
    private lateinit var landscape: Landscape

    private lateinit var leftLabel: LabeledLayout
    private lateinit var providerLabel: LabeledLayout

    private var highlighted = false
    private var background: ColorQuad? = null
    private var padding = 0

    private val componentName = "CopyrightBar"

    /**
     * Removing before adding means a repeated event for the same landscape still leaves only one
     * delta listener registered on it.
     */
    private val onLandscapeLoaded = EventListener<Event> {
        val landscapeView = screen.landscape
        landscapeView.landscapeDeltaSignal.remove(onLandscapeChange)
        landscapeView.landscapeDeltaSignal.add(onLandscapeChange)
        landscape = landscapeView
        invalidate()
    }

    private val onLandscapeChange = EventListener<Any> {
        invalidate()
    }

    private val onLocationChange = EventListener<Event> {
        invalidate()
    }

    /**
     * Creates the quad on first use and returns the same one after that.
     */
    private fun ensureBackground() = background ?: run {
        background = ColorQuad().apply {
            // Two vertices are fully transparent and two are black at alpha 0xCC, which gives a
            // gradient.
            setVertexArgb(0, 0)
            setVertexArgb(1, 0)
            setVertexArgb(2, 0xCC000000.toInt())
            setVertexArgb(3, 0xCC000000.toInt())
        }
        background!!
    }

    /**
     * For example, an unhighlighted free user gets 0xa0a0a0, and a highlighted bar gets 0xaaaaaa
     * whatever the license.
     */
    private val textColor: Int get() {
        val regular = if (YoModel.licenseManager.isFree) 0xa0a0a0 else 0x505050
        return if (highlighted) 0xaaaaaa else regular
    }


    /**
     * Acts only on a release inside the label's hit area, and only when layout left a non-null
     * linkUrl.
     */
    private val onSocialLinkMotion = EventListener { event: PixiEvent ->
        if (!event.isReleaseEvent()) return@EventListener
        val label = leftLabel
        if (!label.isHit) return@EventListener
        val url = linkUrl
        if (url != null) App.mainThread.post { Devices.openUrl(url) }
    }

    private val onProviderLinkMotion = EventListener { event: PixiEvent ->
        if (!event.isReleaseEvent()) return@EventListener
        val label: LabeledLayout = providerLabel
        if (!label.isHit) return@EventListener
        // With no link object the tap is ignored silently; a link without a URL is logged as an
        // error.
        val link = location.weather.forecast.weatherLink ?: return@EventListener
        val url = link.url
        if (url == null) {
            Log2.error("url missing")
            return@EventListener
        }
        App.mainThread.post { Devices.openUrl(url) }
    }


    /**
     * The text comes from the last long-term provider id, with "default" as the fallback.
     * Listener, interactivity, height and color change only when link availability differs from
     * the current interactivity, so repeated layouts never add the listener twice.
     */
    private fun updateProviderLabel() {
        val scale = requireStage().uiManager.dpiScale
        val provider = location.weather.forecast.getLastResponseLongtermProviderId() ?: "default"
        val text = WeatherUtil.formatForecastProvider(provider)
        val label = providerLabel
        label.setText(text)
        val link = location.weather.forecast.weatherLink
        val show = link?.url != null
        val interactive = label.isInteractive()
        if (interactive != show) {
            if (show) label.onMotion.add(onProviderLinkMotion) else label.onMotion.remove(onProviderLinkMotion)
            label.setInteractive(show)
            label.contentHeight = 44f * scale
            label.label.setColor(textColor)
        }
    }

    fun setHighlighted(value: Boolean) {
        // Skipping unchanged values avoids a needless relayout.
        if (highlighted == value) return
        highlighted = value
        invalidate()
    }

    /**
     * Detaches the listeners that doInit and onLandscapeLoaded registered. It reads lateinit
     * fields set in doInit, so disposing before init throws.
     */
    override fun doDispose() {
        screen.landscapeController.landscapeHolder.landscapeChanged.remove(onLandscapeLoaded)
        val label = leftLabel
        label.onMotion.remove(onSocialLinkMotion)
        location.onChange.remove(onLocationChange)
        landscape.landscapeDeltaSignal.remove(onLandscapeChange)
    }

    @Suppress("KotlinConstantConditions")
    override fun getTypeName(): String = "CopyrightBar"

    override fun doInit() {
        location = screen.view.locationHolder.location
        location.onChange.add(onLocationChange)

        val holder = screen.landscapeController.landscapeHolder
        holder.landscapeChanged.add(onLandscapeLoaded)
        landscape = holder.getLandscape()

        var url: String
        var label: String

        // Drawn once per bar. For a non-Russian locale, x = 0.3 fails the first two tests and
        // lands in the third branch.
        val x = Random.nextFloat()
        val isRu = Localizer.getLanguage(Localizer.getLocale()) == "ru"
        // A Russian-language user gets this link half the time. Otherwise every later branch needs
        // !isRu, so they fall through to the final default.
        if (isRu && Random.nextFloat() < 0.5) {
            label = "ВКонтакте/Lark"
            url = "http://vk.com/cloudlark"
        }
        else if (x < 0.2 && !isRu) {
            label = "Reddit/Lark"
            url = "https://www.reddit.com/r/Cloudlark"
        }
        else if (x < 0.4 && !isRu) {
            label = "Instagram/Lark"
            url = "http://instagram.com/cloudlark"
            if (isRu) {
                url += ".ru"
            }
        }
        else if (x < 0.6 && !isRu) {
            label = "facebook/Lark"
            url = "http://facebook.com/cloudlark"
        }
        else if (x < 0.8 && !isRu) {
            label = "Twitter/@Lark"
            url = "http://twitter.com/cloudlark"
        }
        else {
            label = "Cloudlark.example"
            url = "http://cloudlark.example?ref=android"
        }
        socialLabel = label
        socialUrl = url
        val scale = requireStage().uiManager.dpiScale

        val color = textColor
        // For example, scale 2 gives 4 pixels of inset on each side.
        padding = (2 * scale).toInt()

        val textField1 = FontStyleFactory.create(fontStyle)
        textField1.setColor(color)
        val label1 = LabeledLayout(null, textField1)
        leftLabel = label1
        addChild(label1)
        // The left label is always interactive; whether a tap does anything depends on linkUrl.
        label1.setInteractive(true)
        label1.name = "socialLink"
        label1.contentHeight = 44f * scale
        label1.onMotion.add(onSocialLinkMotion)

        val textField2 = FontStyleFactory.create(fontStyle)
        textField2.setColor(color)
        val label2 = LabeledLayout(null, textField2)
        providerLabel = label2
        addChild(label2)
        label2.setInteractive(true)
        label2.contentHeight = 44f * scale
        label2.onMotion.add(onProviderLinkMotion)
    }

    override fun doLayout() {
        if (highlighted) {
            val b = ensureBackground()
            // Inserted at index 0 so it draws behind both labels.
            if (b.parent == null) addChildAt(b, 0)
            b.x = 0f
            b.y = 0f
            b.setSize(width, height)
        } else {
            background?.parent?.removeChild(background!!)
        }

        val scale = requireStage().uiManager.dpiScale
        val label: LabeledLayout = leftLabel
        var yOffset = 0 * scale
        // Phones stay centred, and other devices shift down by 2 * scale.
        if (!Devices.isPhone()) yOffset = 2 * scale
        var linkText = socialLabel
        linkUrl = socialUrl
        val landscape = screen.landscape
        // Layout fails hard here rather than drawing without landscape info.
        val landscapeInfo = landscape.landscapeInfo ?: throw RuntimeException(
            "landscapeInfo is null, landscape=${landscape},"
                    + " landscape.isDisposed()=${landscape.isDisposed()},"
                    + " landscape.isInitialised()=${landscape.isInitialised()}"
        )

        // A picture landscape with an author shows the author name and links to its photo URL. For
        // certain photo hosts the link is cleared for Russian non-emigrant users or on
        // isSberDevice.
        if (landscapeInfo.manifest.type == "picture") {
            val manifest = landscape.model.viewInfo.manifest
            val author = manifest.photoAuthor
            if (author != null) {
                val photoUrl = manifest.photoUrl
                linkUrl = photoUrl
                if (photoUrl != null && (photoUrl.contains("pixabay") || photoUrl.contains("pexels"))) {
                    val model = YoModel
                    if (model.licenseManager.isRussianNotEmigrantUser || model.isSberDevice) linkUrl = null
                }
                linkText = author
            }
        }
        // On isSberDevice the left label never opens a link.
        if (YoModel.isSberDevice) linkUrl = null
        label.setText(linkText)
        label.apply()
        label.x = padding.toFloat()
        // With height 40, label height 20 and yOffset 2, y = floor(20 + 2 - 10) = 12.
        label.y = kotlin.math.floor(height / 2f + yOffset - label.height / 2f)

        val label2 = providerLabel
        // Updated before apply, so the size apply works out reflects the new text.
        updateProviderLabel()
        label2.apply()
        // Right-aligned: measuredWidth 300, label width 100 and padding 2 give x = 198.
        label2.x = kotlin.math.floor(measuredWidth - label2.width - padding)
        label2.y = kotlin.math.floor(yOffset + height / 2f - label2.height / 2f)
    }

    override fun getName() = componentName

    companion object
}
