/*
 * Builds the app's visual theme on top of SkinStyles: it loads textures from the UI manager's
 * atlas, sizes font styles by device class and registers one handler per control type, or per type
 * plus style name. Each handler's handle method casts the UiControl it is given and assigns skins,
 * fonts, padding and sizes to it. Most skins are ColorSkin wrappers that read their colour and
 * alpha from named keys, with a second pair of keys used in dark mode. Every length is multiplied
 * by the manager's dpi scale. The texture fields are built while the object is constructed, before
 * the init block runs, so they are ready when handlers use them.
 */
package app.indicator

import app.common.DebugFlags
import app.copyright.CopyrightBar
import app.header.HeaderView
import app.hud.LocationButton
import app.hud.TopBar
import app.ui.Button2
import app.ui.ColorSkin
import app.ui.NanoMonitor
import app.ui.SkinStyles
import app.ui.UiControl
import app.ui.UiFonts
import app.ui.UiManager
import app.weather.icon.WeatherStatePanel
import app.weather.panels.WeatherPanel
import app.weather.widget.WeatherInspector
import ui.scroll.SkinnedContainer
import ui.scroll.Tooltip
import font.FontStyleFactory
import font.TextStyle
import geometry.HudWidget
import util.NumberUtils
import textures.NineSliceTextures
import textures.ThreeSliceTextures
import app.locale.Localizer
import rs.lib.mp.gl.display.NineSliceContainer
import rs.lib.mp.gl.display.ThreeSliceContainer
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import ui.crumb.CrumbBar
import galnorel.ClockView
import galnorel.DayTile
import galnorel.DayTileSeparator
import galnorel.LayeredPanel
import inspector.SheetView
import app.state.Devices
import kotlin.math.floor
import app.ui.iconAlpha

open class AppSkinTheme(val uiManager: UiManager): SkinStyles() {
    /**
     * Nine-slice texture for rounded rectangles, shared by most panel and button skins. The slice
     * rectangle grows with scale, so at scale 2 it is Rect2(24, 24, 8, 10).
     */
    protected val roundRect = run {
        val texture = stage.getRegion("round-rect")
        val r = Rect2(12f*scale, 12f*scale, 4f*scale, 5f*scale)
        NineSliceTextures(texture, r)
    }
    protected val roundTab = run {
        val texture = stage.getRegion("round-tab")
        // Unlike roundRect, the slice values are floored to whole pixels; at scale 1.5 this gives
        // Rect2(9, 9, 24, 9).
        val r = Rect2(floor(6f*scale), floor(6f*scale), floor(16f*scale), floor(6f*scale))
        NineSliceTextures(texture, r)
    }
    protected val roundTabInverted = run {
        // Mirror texture of roundTab, using the same slice rectangle; DayTileSkin pairs the two as
        // the front and back layers of a tile.
        val texture = stage.getRegion("round-tab-inverted")
        val r = Rect2(floor(6f*scale), floor(6f*scale), floor(16f*scale), floor(6f*scale))
        NineSliceTextures(texture, r)
    }
    protected val liveButtonUp = run {
        val texture = stage.getRegion("live-button-up")
        // Horizontal three-slice texture for the live button; at scale 2 the two slice values are
        // 30 and 4.
        ThreeSliceTextures(texture, "horizontal", 15f*scale, 2f*scale)
    }
    protected val timeStripe  = run {
        val texture = stage.getRegion("time-stripe-round")
        // Horizontal three-slice texture for the stripe of the time bar's today indicator.
        ThreeSliceTextures(texture, "horizontal", 14f*scale, 5f*scale)
    }

    /**
     * Cursor regions are looked up once per theme and reused by every TextureSprite that
     * TimeBarSkin creates.
     */
    private val cursorDot = stage.findRegion("cursor-dot")

    protected val cursor = stage.findRegion("cursor")

    protected val cursorShadow = stage.findRegion("cursor-shadow")

    protected val cursorGlow = stage.findRegion("cursor-glow")

    /**
     * Read from the UI manager on every access rather than cached, so each size below uses
     * whatever dpiScale the manager reports at that moment.
     */
    protected val scale: Float
        get() = uiManager.dpiScale

    /**
     * The atlas of the UI manager's stage.
     */
    val stage: TextureAtlas
        get() = uiManager.stage.getAtlas()


    init {
        // Font styles are sized per device class
        this.smallFontStyle = TextStyle(UiFonts.primaryFont(), this.refreshIconSize)
        // The sizes come from the device-size getters below; on a phone with scale 2 the small
        // font gets roundPx(30) and the medium font roundPx(36).
        this.mediumFontStyle = TextStyle(UiFonts.primaryFont(), this.locationButtonSize)
        this.timeFontStyle = TextStyle(UiFonts.secondaryFont(), this.messageLabelHeight)
        this.ampmFontStyle = TextStyle(UiFonts.primaryFont(), this.headerIconSize)
        this.smallTimeFontStyle = TextStyle(UiFonts.primaryFont(), this.closeButtonSize)
        this.temperatureFontStyle = TextStyle(UiFonts.secondaryFont(), this.liveButtonSize)
        // A handler registered with a type alone styles that type. One registered with a type plus
        // a style name styles only controls carrying that style name, such as the Button2
        // variants below.
        registerHandler(RoundButtonSkin(), "RsButton")
        // Handlers are constructed once here and shared by every control of the matching type.
        // Each one casts the control to a fixed class, so a handler given a control of any other
        // class throws ClassCastException.
        registerHandler(TransparentButtonSkin(), "RsButton", "yo-transparent-button")
        registerHandler(NanoMonitorSkin(), "NanoMonitor")
        registerHandler(HeaderLocationButtonSkin(), "HeaderLocationButton")
        registerHandler(LocationButtonSkin(), "LocationButton")
        registerHandler(TopBarSkin(), "TopBar")
        registerHandler(HeaderSkin(), "Header")
        registerHandler(RefreshSwitchSkin(), "RefreshSwitch")
        // The same RoundButtonSkin layout also serves these three button types.
        registerHandler(RoundButtonSkin(), "ReportWeatherButton")
        registerHandler(RoundButtonSkin(), "RadarButton")
        registerHandler(RoundButtonSkin(), "LandscapeButton")
        registerHandler(GameButtonSkin(), "RsButton", "game-button")
        registerHandler(PressedButtonSkin(), "RsButton", "action-button")
        registerHandler(LiveButtonSkin(), "RsButton", "yo-live-button")
        registerHandler(TvButtonSkin(), "RsButton", "tv-button")
        registerHandler(CloseButtonSkin(), "RsButton", "close-button")
        registerHandler(MessageLabelSkin(), "RsButton", "message-label")
        registerHandler(TooltipSkin(), "RsTooltip")
        registerHandler(IconContainerSkin(), "RsSkinnedContainer")
        registerHandler(TimeLabelSkin(), "TimeLabel")
        registerHandler(TimeIndicatorSkin(), "TimeIndicator")
        registerHandler(InspectorFolderSkin(), "InspectorFolder")
        registerHandler(TemperatureIndicatorSkin(), "TemperatureIndicator")
        registerHandler(PhoneInspectorSkin(), "PhoneInspector")
        // The "background" style variant of each inspector gets both fonts and a rounded
        // background, while the plain variant gets fonts only.
        registerHandler(PhoneInspectorBackgroundSkin(), "PhoneInspector", "background")
        registerHandler(ClassicInspectorSkin(), "ClassicInspector")
        registerHandler(ClassicInspectorBackgroundSkin(), "ClassicInspector", "background")
        registerHandler(CrumbBarSkin(), "CrumbBar")
        registerHandler(StyleApplier(), "CopyrightBar")
        registerHandler(TimeBarSkin(), "TimeBar")
        registerHandler(DividerSkin(), "ForecastPanel")
        registerHandler(DayTileSkin(), "DayTile")
        registerHandler(DayTileSeparatorSkin(), "DayTileSeparator")
        registerHandler(SkinnedContainerSkin(), "RsSkinnedContainer")
        registerHandler(WeatherStatePanelSkin(), "WeatherStatePanel")
        registerHandler(LandscapePanelSkin(), "AppLandscapePanel")
    }


    /**
     * The when takes the first branch that matches, so a device reporting both tablet and phone is
     * sized as a tablet: at scale 2 that is roundPx(52), not roundPx(32).
     */
    private val headerIconSize: Int
        get() {
            var result: Int
            when {
                Devices.isTablet -> result = NumberUtils.roundPx(26 * this.scale)
                Devices.isPhone -> result = NumberUtils.roundPx(16 * this.scale)
                else -> result = NumberUtils.roundPx(24 * this.scale)
            }

            return result
        }

    private val locationButtonSize: Int
        get() {
            val result: Int
            // The smaller size applies only when the device is neither a large screen nor a
            // tablet; at scale 2 that is roundPx(36), otherwise roundPx(42).
            if (!Devices.isLargeScreen() && !Devices.isTablet) {
                result = NumberUtils.roundPx(18 * this.scale)
            } else {
                result = NumberUtils.roundPx(21 * this.scale)
            }

            return result
        }

    private val refreshIconSize: Int
        get() = if (Devices.isPhone) NumberUtils.roundPx(15 * this.scale) else NumberUtils.roundPx(17 * this.scale)

    /**
     * Phones get 12 scaled units, other devices 18; the init block uses this value as the size of
     * smallTimeFontStyle.
     */
    protected val closeButtonSize: Int
        get() {
            val result: Int
            if (Devices.isPhone) {
                result = NumberUtils.roundPx(12 * this.scale)
            } else {
                result = NumberUtils.roundPx(18 * this.scale)
            }

            return result
        }

    /**
     * Phones get 43 scaled units, other devices 50; the init block uses this value as the size of
     * temperatureFontStyle.
     */
    protected val liveButtonSize: Int
        get() {
            val result: Int
            if (Devices.isPhone) {
                result = NumberUtils.roundPx(43 * this.scale)
            } else {
                result = NumberUtils.roundPx(50 * this.scale)
            }

            return result
        }

    /**
     * Tablets are tested before phones, as in headerIconSize; the result sizes timeFontStyle, for
     * example roundPx(58) on a phone at scale 2.
     */
    protected val messageLabelHeight: Int
        get() {
            var result: Int
            when {
                Devices.isTablet -> result = NumberUtils.roundPx(35 * this.scale)
                Devices.isPhone -> result = NumberUtils.roundPx(29 * this.scale)
                else -> result = NumberUtils.roundPx(42 * this.scale)
            }

            return result
        }

    /**
     * Left empty: every style in this theme is applied through the handlers registered in the init
     * block.
     */
    override fun defineStyles() {
    }

    /**
     * Builds a new semi-transparent ColorQuad with a fixed colour and alpha 0.55 on each call;
     * getShape exposes it to IconContainerSkin.
     */
    private fun createShape(): ColorQuad {
        var result = ColorQuad()
        result.setColor(8224125)
        result.setAlpha(0.55f)
        return result
    }

    /**
     * Builds the same quad as createShape but returns it typed as DisplayContainer, for callers
     * such as DayTileSeparatorSkin that need that type.
     */
    private fun createShapeDisplay(): DisplayContainer {
        var result = ColorQuad()
        result.setColor(8224125)
        result.setAlpha(0.55f)
        return result
    }

    /**
     * Rounded rectangle that follows the background colour keys in both light and dark mode. Its
     * name "skin" is set here, while createBackgroundSkin leaves it unset.
     */
    private fun createSkin(): ColorSkin {
        val skin = ColorSkin(NineSliceContainer(this.roundRect))
        skin.name = "skin"
        skin.alphaKey = "backgroundAlpha"
        skin.colorKey = "backgroundColor"
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * Same rounded rectangle and keys as createSkin but with no name; it is returned as
     * DisplayObject for setters that take that type.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = ColorSkin(NineSliceContainer(this.roundRect))
        skin.alphaKey = "backgroundAlpha"
        skin.colorKey = "backgroundColor"
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * Default layout shared by most Button2 handlers. Handlers call it first and then override
     * individual values, so any setting made before this call would be replaced. At scale 2 the
     * minimum size is 66 and the content size is 88.
     */
    protected fun applyBaseLayout(button: Button2) {
        button.setPaddingLeft(4 * this.scale)
        button.setPaddingRight(4 * this.scale)
        button.setPaddingTop(8 * this.scale)
        button.setPaddingBottom(8 * this.scale)
        button.setIconGap(6 * this.scale)
        button.setMinWidth(33 * this.scale)
        button.setMinHeight(33 * this.scale)
        button.contentWidth = 44 * this.scale
        button.contentHeight = 44 * this.scale
        button.fontStyle = this.mediumFontStyle
        // Sets the names of the keys the button reads its own alpha and colour from; handlers that
        // want fixed colours clear them again with null.
        button.setAlphaName("alpha")
        button.setColorName("color")
    }

    /**
     * Opaque flat quad coloured by the focusColor key, given as the selected or focus skin to
     * several controls.
     */
    protected fun createFocusSkin(): ColorSkin {
        val skin = ColorSkin(ColorQuad())
        skin.name = "skin"
        skin.alpha = 1.0f
        skin.colorKey = "focusColor"
        skin.highlightAlpha = 1f
        return skin
    }

    /**
     * Flat quad whose light and dark key pairs are swapped compared with createSkin: it shows the
     * dark background colour in light mode and the normal background colour in dark mode.
     */
    protected fun createDarkBackgroundSkin(): DisplayObject {
        val skin = ColorSkin(ColorQuad())
        skin.name = "skin"
        skin.alphaKey = "darkBackgroundAlpha"
        skin.colorKey = "darkBackgroundColor"
        skin.darkAlphaKey = "backgroundAlpha"
        skin.darkColorKey = "backgroundColor"

        return skin
    }

    /**
     * Has no display object and alpha 0, and reads the dark background keys in both modes; it
     * gives a control a skin that is not visible.
     */
    protected fun createTransparentSkin(): ColorSkin {
        val skin = ColorSkin()
        skin.alphaKey = "darkBackgroundAlpha"
        skin.colorKey = "darkBackgroundColor"
        skin.alpha = 0f
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * A fixed-colour rounded button: it drops the colour key names set by applyBaseLayout so that
     * the skin's own colour is used.
     */
    private inner class PressedButtonSkin : SkinStyles.ControlHandler() {

        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            // Uniform padding of 8 scaled units replaces the 4 and 8 unit paddings from
            // applyBaseLayout.
            button.setPadding(8 * this@AppSkinTheme.scale)
            button.setAlphaName(null)
            button.setColorName(null)
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.name = "skin"
            skin.alpha = 1.0f
            skin.color = 414096
            skin.highlightAlpha = 0.8f
            button.setUpSkin(skin)
        }
    }

    /**
     * Square buttons with an icon and no gap. The minimum size set here replaces the 33-unit
     * minimum from applyBaseLayout.
     */
    protected open inner class RoundButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            button.setUpSkin(AppSkinTheme.getSkin(this@AppSkinTheme))
            // Floored to whole pixels: at scale 1.5 this gives 54, or 81 on a large screen.
            var buttonSize = floor(36f * this@AppSkinTheme.scale)
            if (Devices.isLargeScreen()) {
                buttonSize = floor(54f * this@AppSkinTheme.scale)
            }

            button.setPadding(4 * this@AppSkinTheme.scale)
            button.setIconGap(0f)
            button.setMinWidth(buttonSize)
            button.setMinHeight(buttonSize)
        }
    }

    /**
     * Does not call applyBaseLayout, so the button keeps its own padding and size. Each call
     * creates new circle and icon sprites from the atlas, so no display object is shared between
     * buttons.
     */
    private inner class CloseButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            val circle = uiManager.stage.getAtlas().createSprite("small-circle")
            val skin = ColorSkin(circle)
            skin.alphaKey = "backgroundAlpha"
            skin.colorKey = "backgroundColor"
            button.setUpSkin(skin)
            button.setAlphaName("alpha")
            button.setColorName("color")
            button.setIcon(uiManager.stage.getAtlas().createSprite("small-close-icon"))
        }
    }

    private inner class StyleApplier : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            (control as CopyrightBar).fontStyle = this@AppSkinTheme.smallFontStyle
        }
    }

    /**
     * Sets the textures for normal and selected crumbs from the stage atlas.
     */
    private inner class CrumbBarSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val crumbBar = control as CrumbBar
            val textureAtlas = uiManager.stage.getAtlas()
            crumbBar.setSelectedCrumbTexture(textureAtlas.getRegion("android-crumb-selected"))
            crumbBar.setCrumbTexture(textureAtlas.getRegion("android-crumb"))
        }
    }

    /**
     * A day tile is built from a dark background plus a layered hit sprite: the front tab follows
     * the background keys in both modes, and the inverted back tab follows the dark background
     * keys.
     */
    private inner class DayTileSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val tile = control as DayTile
            tile.skin = this@AppSkinTheme.createDarkBackgroundSkin()
            val frontSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundTab))
            frontSkin.name = "front"
            frontSkin.alphaKey = "backgroundAlpha"
            frontSkin.colorKey = "backgroundColor"
            frontSkin.darkAlphaKey = "backgroundAlpha"
            frontSkin.darkColorKey = "backgroundColor"
            val backSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundTabInverted))
            backSkin.name = "back"
            backSkin.alphaKey = "darkBackgroundAlpha"
            backSkin.colorKey = "darkBackgroundColor"
            backSkin.darkAlphaKey = "darkBackgroundAlpha"
            backSkin.darkColorKey = "darkBackgroundColor"
            val sprite = LayeredPanel(frontSkin, backSkin)
            sprite.name = "skin"
            tile.setHitSprite(sprite)
            // Focus skins are built only while DebugFlags.focusSkinsDisabled is false; when it is
            // true the tile keeps no focused skin or tint from this handler.
            if (!DebugFlags.focusSkinsDisabled) {
                val frontFocusSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundTab))
                frontFocusSkin.name = "frontFocusedSkin"
                frontFocusSkin.alpha = 1f
                frontFocusSkin.colorKey = "focusColor"
                frontFocusSkin.highlightAlpha = 1f
                val backFocusSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundTabInverted))
                backFocusSkin.name = "backFocusedSkin"
                backFocusSkin.alphaKey = "darkBackgroundAlpha"
                backFocusSkin.colorKey = "darkBackgroundColor"
                val focusSprite = LayeredPanel(frontFocusSkin, backFocusSkin)
                focusSprite.name = "skin"
                tile.setFocusedSkin(focusSprite)
                tile.setFocusedTint(16777215)
            }

            // Tiles take both font sizes so they can show text at two sizes.
            tile.smallFontStyle = this@AppSkinTheme.smallFontStyle
            tile.mediumFontStyle = this@AppSkinTheme.mediumFontStyle
        }
    }

    /**
     * The separator gets a dark background plus a new semi-transparent quad as its separator
     * sprite.
     */
    private inner class DayTileSeparatorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val separator = control as DayTileSeparator
            separator.skin = this@AppSkinTheme.createDarkBackgroundSkin()
            separator.setSeparatorSprite(AppSkinTheme.getShapeDisplay(this@AppSkinTheme))
        }
    }

    /**
     * Registered for the "ForecastPanel" type but casts the control to ClockView, and sets the
     * same colour and alpha 0.55 that createShape uses.
     */
    private inner class DividerSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val dayDivider = control as ClockView
            dayDivider.color = 8224125
            dayDivider.alpha = 0.55f
        }
    }

    /**
     * Large button with a fixed colour. Its content height, padding and label replace the values
     * set by applyBaseLayout.
     */
    private inner class GameButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            button.contentHeight = 60 * this@AppSkinTheme.scale
            button.setPaddingLeft(8 * this@AppSkinTheme.scale)
            button.setPaddingRight(8 * this@AppSkinTheme.scale)
            button.setPaddingTop(16 * this@AppSkinTheme.scale)
            button.setPaddingBottom(16 * this@AppSkinTheme.scale)
            button.setAlphaName(null)
            button.setColorName(null)
            // The label is built from the medium font style and then given a fixed colour and full
            // alpha, separate from the button's colour keys, which are cleared above.
            val labelField = FontStyleFactory.create(this@AppSkinTheme.mediumFontStyle)
            labelField.setColor(16777215)
            labelField.setAlpha(1f)
            button.setLabel(labelField)
            // color and darkColor hold the same value, so the skin looks the same in both modes.
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.name = "skin"
            skin.alpha = 0.8f
            skin.color = 1130351
            skin.darkColor = 1130351
            skin.highlightAlpha = 0.6f
            button.setUpSkin(skin)
        }
    }

    /**
     * The header gets a zero side inset, the dark background skin and the medium font style.
     */
    private inner class HeaderSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val header = control as HeaderView
            header.setSideInset(0 * this@AppSkinTheme.scale)
            header.setSkin(this@AppSkinTheme.createDarkBackgroundSkin())
            header.setSkinState(this@AppSkinTheme.mediumFontStyle)
        }
    }

    /**
     * The header's location button shows the invisible skin from createTransparentSkin.
     */
    private inner class HeaderLocationButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            (control as SkinnedContainer).setNormalChild(this@AppSkinTheme.createTransparentSkin())
        }
    }

    /**
     * The folder's background is the standard rounded skin with light and dark background keys.
     */
    private inner class InspectorFolderSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val folderSkin = control as SheetView
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.name = "skin"
            skin.alphaKey = "backgroundAlpha"
            skin.colorKey = "backgroundColor"
            skin.darkAlphaKey = "darkBackgroundAlpha"
            skin.darkColorKey = "darkBackgroundColor"
            folderSkin.background = skin
        }
    }

    /**
     * Unlike the other handlers this class is public, and its background skin is built through the
     * companion accessor.
     */
    inner class LandscapePanelSkin : SkinStyles.ControlHandler() {
        override fun handle(control: UiControl) {
            val panel = control as LandscapePanel
            panel.skin = getBackgroundSkin(this@AppSkinTheme)
        }
    }

    /**
     * The live button sizes itself automatically. Both its up and selected skins are three-slice
     * sprites that are flipped horizontally for right-to-left locales.
     */
    private inner class LiveButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            button.autoSize = true
            val textureAtlas = uiManager.stage.getAtlas()
            // A new container is built for the up skin and another for the focus skin, because a
            // display object can belong to only one skin.
            val upSprite: DisplayObject = ThreeSliceContainer(this@AppSkinTheme.liveButtonUp) as DisplayObject
            if (Localizer.isRtl) {
                upSprite.setScaleX(-1f)
            }

            val upSkin = ColorSkin(upSprite)
            upSkin.name = "skin"
            upSkin.alphaKey = "backgroundAlpha"
            upSkin.colorKey = "backgroundColor"
            upSkin.darkAlphaKey = "darkBackgroundAlpha"
            upSkin.darkColorKey = "darkBackgroundColor"
            button.setAlphaName("alpha")
            button.setColorName("color")
            // This replaces the name "skin" assigned a few lines earlier, so the up skin is named
            // "liveButton upSkin".
            upSkin.name = "liveButton upSkin"
            button.setUpSkin(upSkin as DisplayObject)
            val focusSprite: DisplayObject = ThreeSliceContainer(this@AppSkinTheme.liveButtonUp) as DisplayObject
            if (Localizer.isRtl) {
                focusSprite.setScaleX(-1f)
            }

            val focusSkin = ColorSkin(focusSprite)
            focusSkin.name = "skin"
            focusSkin.alpha = 1f
            focusSkin.colorKey = "focusColor"
            focusSkin.highlightAlpha = 1f
            button.setSelectedSkin(focusSkin as DisplayObject)
            button.setFocusRequested(true)
            // Truncated to a whole number; at scale 1.5 the gap is 9.
            button.setIconGap((6 * this@AppSkinTheme.scale).toInt().toFloat())
            val labelFontStyle: TextStyle
            // Phones get no side padding, smaller label margins and the small font. Other devices
            // get truncated 10-unit padding (15 at scale 1.5), 20-unit margins and the medium
            // font.
            if (Devices.isPhone) {
                button.setPaddingLeft(0.0f * this@AppSkinTheme.scale)
                button.setPaddingRight(0.0f * this@AppSkinTheme.scale)
                button.labelMarginLeft = 12 * this@AppSkinTheme.scale
                button.labelMarginTop = 8 * this@AppSkinTheme.scale
                labelFontStyle = this@AppSkinTheme.smallFontStyle
            } else {
                button.setPaddingLeft((10.0f * this@AppSkinTheme.scale).toInt().toFloat())
                button.setPaddingRight((10.0f * this@AppSkinTheme.scale).toInt().toFloat())
                button.labelMarginLeft = 20.0f * this@AppSkinTheme.scale
                button.labelMarginTop = 20.0f * this@AppSkinTheme.scale
                labelFontStyle = this@AppSkinTheme.mediumFontStyle
            }

            button.setLabel(FontStyleFactory.create(labelFontStyle))
            // Minimum sizes are truncated: at scale 1.33 the width becomes 93 and the height 46.
            button.setMinWidth((70 * this@AppSkinTheme.scale).toInt().toFloat())
            button.setMinHeight((35 * this@AppSkinTheme.scale).toInt().toFloat())
            button.contentWidth = 30 * this@AppSkinTheme.scale
            button.contentHeight = 75 * this@AppSkinTheme.scale
            button.setIcon(TextureSprite(textureAtlas.findRegion("live-rewind")))
            // The mirrored flag follows the same right-to-left check as the flipped sprites above.
            button.mirrored = Localizer.isRtl
            button.setIconColor(16777215)
            button.iconAlpha = 0f
        }
    }

    /**
     * Standard rounded skin for the location button, plus a focus-coloured quad when it is
     * selected.
     */
    private inner class LocationButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val locationButton = control as LocationButton
            locationButton.setAlphaName("alpha")
            locationButton.setColorName("color")
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.name = "skin"
            skin.alphaKey = "backgroundAlpha"
            skin.colorKey = "backgroundColor"
            skin.darkAlphaKey = "darkBackgroundAlpha"
            skin.darkColorKey = "darkBackgroundColor"
            locationButton.setUpSkin(skin)
            locationButton.setSelectedSkin(this@AppSkinTheme.createFocusSkin())
        }
    }

    /**
     * A label drawn as a non-interactive button with a fixed-colour rounded skin and the small
     * font, which replaces the medium font set by applyBaseLayout.
     */
    private inner class MessageLabelSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            button.fontStyle = this@AppSkinTheme.smallFontStyle
            button.setPadding(8 * this@AppSkinTheme.scale)
            button.setAlphaName(null)
            button.setColorName(null)
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.name = "skin"
            skin.alpha = 0.8f
            skin.color = 4016727
            skin.highlightAlpha = 1.0f
            button.setUpSkin(skin)
            button.setInteractive(false)
        }
    }

    /**
     * A NanoMonitor is handled as a Button2: it gets the base layout, the named rounded skin and
     * the small font.
     */
    private inner class NanoMonitorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button: Button2 = control as NanoMonitor
            this@AppSkinTheme.applyBaseLayout(button)
            button.setUpSkin(AppSkinTheme.getSkin(this@AppSkinTheme))
            button.fontStyle = this@AppSkinTheme.smallFontStyle
        }
    }

    /**
     * Only the text styles and text colour are set; the "background" variant below adds a
     * background skin.
     */
    private inner class PhoneInspectorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val inspector = control as WeatherInspector
            inspector.labelStyle = this@AppSkinTheme.smallFontStyle
            inspector.valueStyle = this@AppSkinTheme.smallFontStyle
            inspector.temperatureStyle = this@AppSkinTheme.temperatureFontStyle
            inspector.timeStyle = this@AppSkinTheme.timeFontStyle
            inspector.textColor = 16777215
        }
    }

    private inner class PhoneInspectorBackgroundSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val inspector = control as WeatherInspector
            inspector.labelStyle = this@AppSkinTheme.smallFontStyle
            inspector.valueStyle = this@AppSkinTheme.smallFontStyle
            inspector.temperatureStyle = this@AppSkinTheme.temperatureFontStyle
            inspector.timeStyle = this@AppSkinTheme.timeFontStyle
            inspector.textColor = 16777215
            // The background sets only the light-mode keys, so nothing is assigned to darkAlphaKey
            // or darkColorKey.
            val skin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            skin.alphaKey = "backgroundAlpha"
            skin.colorKey = "backgroundColor"
            skin.name = "skin"
            inspector.backgroundSkin = skin
        }
    }

    /**
     * Plain skinned containers get the rounded background skin as their normal child.
     */
    private inner class SkinnedContainerSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            (control as SkinnedContainer).setNormalChild(AppSkinTheme.getBackgroundSkin(this@AppSkinTheme))
        }
    }

    /**
     * Gives the refresh switch a circle sprite and a refresh icon sprite from the atlas.
     */
    private inner class RefreshSwitchSkin : SkinStyles.ControlHandler() {
        override fun handle(control: UiControl) {
            val view = control as RefreshSwitchView
            val textureAtlas = uiManager.stage.getAtlas()
            view.circle = TextureSprite(textureAtlas.getRegion("ic_circle_container_24dp"))
            view.icon = TextureSprite(textureAtlas.getRegion("ic_refresh_white_24dp"))
        }
    }

    /**
     * Icon containers get the semi-transparent quad as their normal child and the focus quad as
     * their focus skin.
     */
    private inner class IconContainerSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val container = control as SkinnedContainer
            container.setNormalChild(AppSkinTheme.getShape(this@AppSkinTheme))
            container.focusSkin = this@AppSkinTheme.createFocusSkin()
        }
    }

    private inner class TvButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            // This local value shadows the theme's scale property for the rest of this handler,
            // and it is read only once.
            val scale = this@AppSkinTheme.scale
            val inset = 4f * scale
            button.setPaddingLeft(inset)
            button.setPaddingRight(inset)
            button.setPaddingTop(inset)
            button.setPaddingBottom(inset)
            // Square minimum size; at scale 2 it is 106, larger than the 66 from applyBaseLayout.
            val size = 53f * scale
            button.setMinWidth(size)
            button.setMinHeight(size)
            button.fontStyle = this@AppSkinTheme.mediumFontStyle
            button.setUpSkin(AppSkinTheme.getBackgroundSkin(this@AppSkinTheme))
            button.setSelectedSkin(this@AppSkinTheme.createFocusSkin())
            button.setFocusRequested(true)
        }
    }

    /**
     * The classic inspector sets three font styles and no background; the "background" variant
     * also adds a rounded skin that uses only the light-mode keys.
     */
    private inner class ClassicInspectorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val inspector = control as WeatherPanel
            inspector.mainStyle = this@AppSkinTheme.mediumFontStyle
            inspector.subStyle = this@AppSkinTheme.smallFontStyle
            inspector.temperatureStyle = this@AppSkinTheme.temperatureFontStyle
        }
    }

    private inner class ClassicInspectorBackgroundSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val inspector = control as WeatherPanel
            inspector.mainStyle = this@AppSkinTheme.mediumFontStyle
            inspector.subStyle = this@AppSkinTheme.smallFontStyle
            inspector.temperatureStyle = this@AppSkinTheme.temperatureFontStyle
            val backgroundSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            backgroundSkin.alphaKey = "backgroundAlpha"
            backgroundSkin.colorKey = "backgroundColor"
            backgroundSkin.name = "skin"
            inspector.backgroundSkin = backgroundSkin
        }
    }

    /**
     * Non-phone devices are 1.4 times larger. At scale 1 a phone gets 140×45 with a content size
     * of 180×85, while other devices get 196×63 with a content size of 236×103.
     */
    private inner class TemperatureIndicatorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val indicator = control as TemperatureIndicator
            var width = 140 * this@AppSkinTheme.scale
            var height = 45 * this@AppSkinTheme.scale
            if (!Devices.isPhone) {
                width *= 1.4F
                height *= 1.4F
            }
            indicator.setSize(width, height)
            indicator.contentHeight = height + 40 * this@AppSkinTheme.scale
            indicator.contentWidth = width + 40 * this@AppSkinTheme.scale
            indicator.fontStyle = this@AppSkinTheme.temperatureFontStyle
        }
    }

    /**
     * Skins the time bar: today's segment, tomorrow's segment, the separator, its size, the stripe
     * of the today indicator and the cursor sprites.
     */
    private inner class TimeBarSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val timeBar = control as HudWidget
            val normalContainer = NineSliceContainer(this@AppSkinTheme.roundRect)
            // Three corners of today's container are rebuilt after it is constructed; tomorrow's
            // container is used just as constructed.
            normalContainer.rebuildTopLeft()
            normalContainer.rebuildTopRight()
            normalContainer.rebuildBottomLeft()
            val normalSkin = ColorSkin(normalContainer)
            normalSkin.name = "skin"
            normalSkin.alphaKey = "backgroundAlpha"
            normalSkin.colorKey = "backgroundColor"
            timeBar.todaySkin = normalSkin
            val pressedSkin = ColorSkin(NineSliceContainer(this@AppSkinTheme.roundRect))
            pressedSkin.name = "skin"
            pressedSkin.alphaKey = "backgroundAlpha"
            pressedSkin.colorKey = "backgroundColor"
            timeBar.tomorrowSkin = pressedSkin
            val darkSkin = ColorSkin(ColorQuad())
            darkSkin.name = "skin"
            darkSkin.alphaKey = "darkBackgroundAlpha"
            darkSkin.colorKey = "darkBackgroundColor"
            timeBar.separatorSkin = darkSkin
            // Phone values are set first and replaced on other devices. At scale 2 the height
            // becomes 128 and the horizontal margin 50 on a phone, or 170 and 80 elsewhere. The
            // padding is the same in both cases.
            var height = floor(64 * this@AppSkinTheme.scale)
            timeBar.marginX = floor(25 * this@AppSkinTheme.scale)
            timeBar.padding = floor(4f * this@AppSkinTheme.scale)
            if (!Devices.isPhone) {
                height = floor(85 * this@AppSkinTheme.scale)
                timeBar.marginX = floor(40f * this@AppSkinTheme.scale)
                timeBar.padding = floor(4f * this@AppSkinTheme.scale)
            }

            timeBar.setHeight(height)
            val stripeContainer = ThreeSliceContainer(this@AppSkinTheme.timeStripe)
            stripeContainer.name = "timeStripe"
            timeBar.todayIndicator.setStripe(stripeContainer)
            // At scale 2 the stripe is 48 high, or 30 on a phone.
            var stripeHeight = 24.0f * this@AppSkinTheme.scale
            if (Devices.isPhone) {
                stripeHeight = 15 * this@AppSkinTheme.scale
            }

            timeBar.todayIndicator.setHeight(stripeHeight.toFloat())
            val frame = timeBar.timeline
            // Each time bar gets its own sprites, all built from the cursor regions loaded once by
            // the theme.
            frame.body = TextureSprite(this@AppSkinTheme.cursor)
            frame.shadow = TextureSprite(this@AppSkinTheme.cursorShadow)
            frame.dot = TextureSprite(this@AppSkinTheme.cursorDot)
            frame.glow = TextureSprite(this@AppSkinTheme.cursorGlow)
            timeBar.todayIndicator.fontStyle = this@AppSkinTheme.smallTimeFontStyle
        }
    }

    private inner class TimeIndicatorSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            // The indicator gets the rounded background skin and its alternate object is set to
            // null.
            val indicator = control as TimeIndicator
            indicator.skin = AppSkinTheme.getBackgroundSkin(this@AppSkinTheme)
            indicator.setAltObject(null)
        }
    }

    /**
     * Registered so that TimeLabel controls match a handler, but it does nothing, so they keep
     * their own styling.
     */
    private inner class TimeLabelSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
        }
    }

    private inner class TooltipSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val tooltip = control as Tooltip
            val pointerSprite = TextureSprite(uiManager.stage.getAtlas().findRegion("tooltip-pointer"))
            // The pivot is placed at half the pointer's width so that the pointer is positioned by
            // its horizontal centre.
            pointerSprite.setPivotX(pointerSprite.getWidth() / 2.0f)
            tooltip.setSkin(ui.scroll.TooltipSkin(pointerSprite))
            // The colour is read from the manager's "highlightColor" entry each time a tooltip is
            // styled.
            val color = this@AppSkinTheme.uiManager.getColor("highlightColor")
            tooltip.fontStyle = this@AppSkinTheme.smallFontStyle
            tooltip.setColor(color)
        }
    }

    /**
     * The top bar gets the dark background skin.
     */
    private inner class TopBarSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            (control as TopBar).skin = this@AppSkinTheme.createDarkBackgroundSkin()
        }
    }

    /**
     * Base layout with the invisible skin when up and the focus quad when selected.
     */
    private inner class TransparentButtonSkin : SkinStyles.ControlHandler() {
        public override fun handle(control: UiControl) {
            val button = control as Button2
            this@AppSkinTheme.applyBaseLayout(button)
            button.setUpSkin(this@AppSkinTheme.createTransparentSkin())
            button.setSelectedSkin(this@AppSkinTheme.createFocusSkin())
        }
    }

    /**
     * The weather state panel gets the rounded background skin as its normal child.
     */
    private inner class WeatherStatePanelSkin : SkinStyles.ControlHandler() {
        override fun handle(control: UiControl) {
            (control as WeatherStatePanel).setNormalChild(AppSkinTheme.getBackgroundSkin(this@AppSkinTheme))
        }
    }

    /**
     * Static accessors that forward to the theme's private factory methods; each call builds a new
     * display object, so no skin is shared between controls.
     */
    companion object {
        fun getSkin(p: AppSkinTheme): ColorSkin {
            return p.createSkin()
        }

        fun getBackgroundSkin(p: AppSkinTheme): DisplayObject {
            return p.createBackgroundSkin()
        }

        fun getShape(p: AppSkinTheme): ColorQuad {
            return p.createShape()
        }

        fun getShapeDisplay(p: AppSkinTheme): DisplayContainer {
            return p.createShapeDisplay()
        }
    }
}
