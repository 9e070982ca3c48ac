package app.landscape.stage

import app.ui.UiFocusManager
import color.ColorTransformUtil
import app.weather.icon.ParamLabelFormatter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.getTextures
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.ui.WeatherIconPicker

/**
 * Stage that owns the landscape textures and the weather-icon and label helpers, and releases them
 * in doDispose.
 */
class LandscapeStage(
    renderer: MpPixiRenderer,
) : Stage(renderer) {

    @get:JvmName("landscapeTexturesValue")
    val landscapeTextures = LandscapeTextureRepo(renderer)

    /** The landscape textures, under the names the water parts reach them by. */
    fun getLandscapeTextures(): LandscapeTextureRepo = landscapeTextures

    fun getTextureManager(): LandscapeTextureRepo = landscapeTextures

    /**
     * Scratch colour transforms that parts retint before each use.
     */
    @JvmField
    val bodyTransform = ColorTransformUtil.create()

    @JvmField
    val lightTransform = ColorTransformUtil.create()

    @JvmField
    val snowTransform = ColorTransformUtil.create()

    val weatherIconPicker: WeatherIconPicker by lazy {
        WeatherIconPicker()
    }

    val secondaryModel: ParamLabelFormatter by lazy {
        ParamLabelFormatter()
    }

    /**
     * The weather icons' textures, indexed by WeatherIcon's indices (for WeatherIconView).
     */
    fun getIconTextures(): Array<RenderTextureDrawer> = landscapeTextures.getTextures("weather_icons_large")


    /**
     * Key handlers registered with keyManager see the event first; focus navigation only gets
     * events they did not consume.
     */
    fun handleEvent(rsEvent: PixiKeyEvent, timestamp: Long): Boolean {
        keyEvent.dispatch(rsEvent)
        if (rsEvent.consumed) return true
        return (uiManager.focusManager as UiFocusManager).handleKeyEvent(rsEvent)
    }

    override fun doDispose() {
        // Popups are cleared before textures are disposed, since they may still reference them.
        uiManager.popupController?.clear()
        landscapeTextures.dispose3()
        secondaryModel.clear()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    /**
     * The landscape shown on this stage.
     */
    val landscape: Landscape
        get() = checkNotNull(findLandscape(this)) { "no landscape on the stage" }

    private fun findLandscape(container: DisplayContainer): Landscape? {
        for (child in container.children) {
            if (child is Landscape) return child
            if (child is DisplayContainer) findLandscape(child)?.let { return it }
        }
        return null
    }

    /**
     * The UI atlas: the stage's atlas (setAtlas).
     */
    val uiAtlas: TextureAtlas
        get() = getAtlas()

    fun setUiAtlas(value: TextureAtlas) = setAtlas(value)

    /**
     * The current stage under the names its callers reach it by (LandscapeStage.accessor).
     */
    object Accessor {
        fun getInstance(): LandscapeStage = stage

        fun get(): LandscapeStage = stage

        fun getStage(): LandscapeStage = stage

        val landscape: LandscapeStage
            get() = stage
    }

    companion object {
        /**
         * Reaches the current stage: accessor.getInstance(), get(), getStage() or landscape.
         */
        val accessor: Accessor
            get() = Accessor

        /**
         * Throws ClassCastException when the current stage is not a LandscapeStage.
         */
        val stage: LandscapeStage
            get() = Stage.current() as LandscapeStage

        @JvmStatic
        fun get(): LandscapeStage = stage

        /** The current stage, as the parts and badges reach it. */
        val instance: LandscapeStage
            @JvmName("instanceValue") get() = stage
    }
}
