/*
 * Draws the header's location button: a title, an optional summary line, a geo-location arrow and,
 * in stage mode 1, a search icon, and turns taps into a window call. Listeners on the theme
 * ticker, the location manager and the current location drive updateColors, updateRegion and
 * updateTexts. updateTexts picks the strings and stores them through setters that only invalidate;
 * doLayout later puts them into the text fields, truncating or wrapping them to the width left
 * beside the icons, and positions every child for left-to-right, right-to-left and tablet-centered
 * layouts. The text fields are created in doStageAdded, and updateTextColors and doLayout assume
 * that has already run.
 */
package app.header

import app.common.App
import app.common.Log2
import app.state.Devices
import font.FontStyleFactory
import font.TextField
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.thread.GlThreadController
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.ui.AlphaSkin
import ui.scroll.SkinnedContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import kotlin.math.max

/**
 * The header supplies the GL thread controller and, through screen.view, the model used
 * throughout.
 */
class HeaderLocationButton(private val header: HeaderView) : SkinnedContainer(null) {
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    /**
     * Second line under the title; when it is null, doLayout hides summaryTxt. It is cleared
     * whenever an override text is set.
     */
    private var summaryText: String? = null
    /**
     * When non-null, doLayout shows only this text, wrapped in the title field. init sets it to
     * "?", and the first non-null title clears it.
     */
    private var overrideText: String? = null
    /**
     * True from enterHighlight until exitHighlight; while it is set, the skin's alpha is reversed.
     */
    private var highlighted = false
    /**
     * The remote-config flag, copied on the GL thread by updateRegion; it decides whether a geo
     * location keeps its subtitle.
     */
    private var regionVisible = false
    private var titleText: String? = null
    private val buttonName: String = "HeaderLocationButton"
    /**
     * The width left for text, recomputed on every doLayout; it stays NaN until the first layout.
     */
    private var maxTextWidth = Float.NaN
    /**
     * Makes doStageAdded create and add the text fields only once, even if the button is added to
     * a stage again.
     */
    private var needsInit = true
    /**
     * The leading inset, 8 scaled by dpiScale, set in init and read by doLayout.
     */
    private var padding = 0f
    private val threadController: GlThreadController = header.threadController

    /**
     * Added to the theme ticker in init and removed in doDispose; each event re-applies the icon
     * and text colors.
     */
    private val onColorsChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateColors()
        }
    }

    private val locationManagerListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateRegion()
        }
    }

    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateTexts()
        }
    }

    private val geoIcon: TextureSprite
    private var searchIcon: TextureSprite? = null

    init {
        val theme = model.stage.uiManager
        val scale = theme.dpiScale
        val atlas = model.stage.getAtlas()
        name = "location-button"
        isInteractive = true
        val padding = 8 * scale
        this.padding = padding
        geoIcon = TextureSprite(atlas.getRegion("geo-location-arrow"))
        addChild(geoIcon)
        // Shows "?" until the first non-null title arrives through setTitleText.
        setOverrideText("?")
        // The search icon exists only in stage mode 1, so every later use checks searchIcon for
        // null.
        if (model.stageMode == 1) {
            searchIcon = TextureSprite(atlas.findRegion("search"))
            addChild(searchIcon!!)
        }
        theme.getTicker().add(onColorsChange)
        // The location manager listener is added through a main-thread post, and doDispose removes
        // it the same way.
        App.getMainThreadController().post {
            YoModel.locationManager.onChange.add(locationManagerListener)
        }
        model.locationHolder.location.onChange.add(locationChangeListener)
        // The first region read is deferred to the main thread and skipped if the button was
        // disposed before the post runs.
        App.getMainThreadController().post {
            if (isDisposed) return@post
            updateRegion()
        }
    }

    private fun pressDown() {
        setPressed(true)
    }

    private fun handleRelease(e: PixiEvent) {
        setPressed(false)
        // When isHit is false, a release only clears the pressed look.
        if (!isHit) return
        // A release with action 3 clears the pressed state but does not count as a tap.
        if (e.action == 3) return
        handleTap()
    }

    /**
     * Ends any highlight first, then posts the window call to the main thread and drops it if the
     * button was disposed by then.
     */
    private fun handleTap() {
        if (highlighted) {
            exitHighlight()
        }
        App.getMainThreadController().post {
            if (isDisposed) return@post
            // the window's answer to the tap: the main window opens the location search, a daydream the app
            model.settings.getWindow().finishLoading()
        }
    }

    /**
     * Undoes enterHighlight by clearing the flag, restoring the skin alpha and recomputing the
     * texts. updateTexts calls exitHighlight only while highlighted is true, which has already
     * been cleared here, so the two never loop.
     */
    private fun exitHighlight() {
        Analytics2.logEvent("exit_initial_search", null)
        if (!highlighted) {
            Log2.warn("Not in highlight state")
            return
        }

        highlighted = false
        val cache = styleCache as AlphaSkin
        cache.resetAlpha()
        updateTexts()
    }

    /**
     * During a move, the pressed look stays only while the pointer is still over the button.
     */
    private fun releaseHover() {
        setPressed(isHit)
    }

    /**
     * Reads the flag on the calling thread, then applies it and refreshes the texts on the
     * header's GL thread controller.
     */
    private fun updateRegion() {
        if (isDisposed) return
        val remoteConfig = YoModel.remoteConfig
        val showRegion = remoteConfig.getBoolean("show_region_in_header")

        threadController.post {
            if (isDisposed) return@post
            regionVisible = showRegion
            updateTexts()
        }
    }

    private fun setSummaryText(value: String?) {
        if (summaryText == value) return
        summaryText = value
        invalidate()
    }

    val model
        get() = header.screen.view

    /**
     * Returns true for feature code "PPLX" or any code starting with "ADM", such as "ADM2"; a
     * missing code gives false.
     */
    private fun isPlaceCode(info: LocationInfo): Boolean {
        val featureCode = info.serverInfo.featureCode ?: return false
        return featureCode == "PPLX" || featureCode.indexOf("ADM") == 0
    }

    private fun updateTexts() {
        val location = model.locationHolder.location
        val info = location.info ?: throw IllegalStateException("Required value was null.")
        var hideSummary = false
        if (location.isGeoLocation) {
            // A district with a place feature code always hides the subtitle
            hideSummary = true
            // Example: for a geo location with isDistrict false, the subtitle shows only when
            // regionVisible is true.
            if (!info.serverInfo.isDistrict || !isPlaceCode(info)) {
                hideSummary = !regionVisible
            }
        }
        var text: String? = info.formatTitle()
        var subtitle: String? = info.formatSubtitle()
        var summary: String? = null
        if (hideSummary) {
            subtitle = null
        }
        // A stub location gets a localized prompt as its title and no summary; any other location
        // ends the highlight and uses the subtitle as its summary.
        if (location.isStubLocation) {
            text = Localizer.localize("Tap to search for a location")
        } else {
            if (highlighted) {
                exitHighlight()
            }
            summary = subtitle
        }
        geoIcon.isVisible = location.isGeoLocation
        setTitleText(text)
        setSummaryText(summary)
        updateColors()
        invalidate()
        // The header is invalidated as well, so it lays out again around the new text.
        header.invalidate()
    }

    private fun updateColors() {
        // Returns quietly before the button is on a stage. The arrow uses 70% of the theme alpha,
        // so a theme alpha of 1 gives 0.7.
        val stage = stage ?: return
        val theme = stage.uiManager
        updateTextColors()
        val color = theme.getColor("color")
        val alpha = theme.getAlpha("alpha")
        geoIcon.color = color
        geoIcon.alpha = 0.7f * alpha
        searchIcon?.let {
            it.color = color
            it.alpha = alpha
        }
    }

    private fun updateTextColors() {
        val stage = requireStage()
        val theme = stage.uiManager
        val linkColor = theme.getColor("color")
        val alpha = theme.getAlpha("alpha")
        titleTxt.setColor(linkColor)
        titleTxt.alpha = alpha
        summaryTxt.setColor(linkColor)
        summaryTxt.alpha = alpha
    }

    /**
     * Reverses the skin alpha; the state lasts until a tap or a non-stub location calls
     * exitHighlight.
     */
    fun enterHighlight() {
        Analytics2.logEvent("enter_initial_search", null)
        highlighted = true
        val cache = styleCache as AlphaSkin
        cache.reverseAlpha()
        updateTexts()
    }

    override fun getStyleName(): String {
        return buttonName
    }

    /**
     * Fits the text on one line by dropping one trailing character at a time, appending "..." and
     * measuring again. For example, "Springfield" becomes "Springfiel...", then "Springfie...",
     * and so on until it fits. It stops after 200 trims or when the text runs out, which leaves
     * "..." in the field.
     */
    private fun wrapTextToField(field: TextField, s : String?, maxWidth: Float) {
        var text = s ?: ""
        if (maxWidth.isNaN()) {
            CrashReporter.logException(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        // Clears any wrap width left by doLayout's other branches before measuring.
        field.setWrapWidth(Float.NaN)
        field.setText(text)
        if (field.width <= maxWidth) return
        var i = 0
        while (i < 200) {
            if (text.length == 0) break
            text = text.substring(0, text.length - 1)
            field.setText(text + "...")
            if (field.width <= maxWidth) return
            i++
        }
        if (i == 200) {
            CrashReporter.logException(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
        }
    }

    /**
     * A non-null title ends the override, so doLayout shows the real title.
     */
    fun setTitleText(value: String?) {
        if (titleText == value) return
        titleText = value
        if (value != null) {
            overrideText = null
        }

        invalidate()
    }

    /**
     * A non-null override also drops the summary; it comes back only when setSummaryText is called
     * again.
     */
    fun setOverrideText(value: String?) {
        if (overrideText == value) return
        overrideText = value
        if (value != null) {
            summaryText = null
        }
        invalidate()
    }

    /**
     * Unregisters each listener the same way init registered it: the ticker and location listeners
     * directly, and the location manager listener through a main-thread post.
     */
    override fun doDispose() {
        model.stage.uiManager.getTicker().remove(onColorsChange)
        App.getMainThreadController().post {
            YoModel.locationManager.onChange.remove(locationManagerListener)
        }
        model.locationHolder.location.onChange.remove(locationChangeListener)
        super.doDispose()
    }

    override fun doMotion(e: PixiEvent) {
        if (!isInteractive) return
        if (e.isDownEvent()) {
            pressDown()
        } else if (e.isMoveEvent()) {
            releaseHover()
        } else if (e.isReleaseEvent()) {
            handleRelease(e)
        }
    }

    /**
     * The text fields need the stage's skin styles, so they are built here instead of in init; on
     * tablets both get alignment 1.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (needsInit) {
            needsInit = false
            val skin = checkNotNull(stage.uiManager.skinStyles)
            titleTxt = FontStyleFactory.create(skin.mediumFontStyle)
            val isTablet = Devices.isTablet()
            if (isTablet) {
                titleTxt.alignment = 1
            }
            addChild(titleTxt)
            summaryTxt = FontStyleFactory.create(skin.smallFontStyle)
            if (Devices.isTablet()) {
                summaryTxt.alignment = 1
            }
            addChild(summaryTxt)
            summaryTxt.isVisible = false
        }
    }

    override fun doLayout() {
        // A zero width means the button has not been sized yet, so layout waits.
        if (width == 0f) return

        val rtl = Localizer.isRtl
        val scale = requireStage().uiManager.dpiScale
        val gap = 8 * scale
        // Example at scale 2: width 300 minus padding 16 minus search 24 plus arrows 48 leaves
        // 212; a visible 20-wide geo icon and a gap of 16 then leave 176.
        var maxWidth = width - padding
        val arrowWidth = 12 * scale
        if (searchIcon != null) {
            maxWidth -= (searchIcon!!.width + 2 * arrowWidth)
        }
        if (geoIcon.isVisible) {
            maxWidth = maxWidth - geoIcon.width - gap
        }
        maxTextWidth = maxWidth
        if (maxWidth < 10) {
            CrashReporter.logException(IllegalStateException("HeaderLocationButton.maxWidth is small, maxWidth=${maxWidth}, getIconWidth()=${width}, gap=$gap, searchIcon=${searchIcon?.width}, geoLocationIcon=${geoIcon.width}"));
        }
        titleTxt.setMaxLines(2)
        // Override text wraps to at most two lines. A title with a summary is cut to one line
        // each, and a title alone wraps to two lines.
        if (overrideText != null) {
            titleTxt.setWrapWidth(maxWidth)
            titleTxt.setText(overrideText!!)
            summaryTxt.isVisible = false
        } else {
            val hasSummary = summaryText != null
            summaryTxt.isVisible = hasSummary
            if (hasSummary) {
                wrapTextToField(titleTxt, titleText, maxTextWidth)
                wrapTextToField(summaryTxt, summaryText, maxTextWidth)
            } else {
                titleTxt.setWrapWidth(maxWidth)
                titleTxt.setText(titleText ?: "")
            }
        }
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible) {
            textWidth = max(textWidth, summaryTxt.width)
        }
        var totalWidth = textWidth
        if (geoIcon.isVisible) {
            totalWidth = geoIcon.width + gap + textWidth
        }
        if (searchIcon != null) {
            totalWidth += (searchIcon!!.width + 2 * arrowWidth)
        }
        // In RTL, x values are negative offsets, so widths are subtracted. On tablets, the whole
        // group of width totalWidth is centered in the button instead.
        var currentX = padding
        if (rtl) {
            currentX = -currentX
        }
        if (Devices.isTablet()) {
            currentX = width / 2 - totalWidth / 2
        }
        val centerY = height / 2
        if (geoIcon.isVisible) {
            if (rtl) {
                currentX -= geoIcon.width
            }
            geoIcon.x = currentX
            if (rtl) {
                currentX -= gap
            } else {
                currentX += geoIcon.width + gap
            }
        }
        if (rtl) {
            currentX -= titleTxt.width
        }
        // On tablets, each text is centered within textWidth, the width of the wider line.
        if (Devices.isTablet()) {
            titleTxt.x = currentX + textWidth / 2 - titleTxt.width / 2
        } else {
            titleTxt.x = currentX
        }
        if (summaryTxt.isVisible) {
            titleTxt.y = gap
            summaryTxt.y = gap + titleTxt.height + 4 * scale
            if (Devices.isTablet()) {
                summaryTxt.x = currentX + textWidth / 2 - summaryTxt.width / 2
            } else {
                summaryTxt.x = currentX
            }
            if (geoIcon.isVisible) {
                geoIcon.y = titleTxt.y + titleTxt.height / 2f - geoIcon.height / 2f
            }
        } else {
            titleTxt.y = centerY - titleTxt.height / 2
        }
        // Centers the arrow on half the title font size below the title's top, which is its first
        // line.
        geoIcon.y = titleTxt.y + titleTxt.style.size / 2 - geoIcon.height / 2
        // The search icon sits arrowWidth in from the right edge, or from the centered group's
        // right edge on tablets; in RTL it is placed at -width plus arrowWidth.
        if (searchIcon != null) {
            var sx = width
            if (Devices.isTablet()) {
                sx = width / 2 + totalWidth / 2
            }
            sx -= (searchIcon!!.width + arrowWidth)
            if (rtl) {
                sx = -width + arrowWidth
            }
            searchIcon!!.x = sx
            searchIcon!!.y = centerY - searchIcon!!.height / 2
        }
    }

    companion object
}
