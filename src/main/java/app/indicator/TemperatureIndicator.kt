/*
 * Shows the current temperature as centred text, with a small triangle mark that appears when the
 * indicator is expanded. doInit creates the text field and mark, and doLayout then positions both.
 * While on stage, the indicator listens to the moment model, unit settings and the UI ticker. Each
 * of these sources ends in updateText or updateColors, which reapply text, colour and alpha.
 * updateText and updateColors read the lateinit fields and the stage, so they only work after
 * doInit and while the indicator is attached.
 */
package app.indicator

import app.ui.ControlWrapper
import font.TextField
import font.FontStyleFactory
import font.TextStyle
import rs.lib.mp.pixi.Stage
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import units.UnitSettings
import app.sound.DelayTimer
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs
import kotlin.math.floor

class TemperatureIndicator(private val momentModel: MomentModel): ControlWrapper(null) {
	lateinit var fontStyle: TextStyle

	/**
	 * The setter ignores repeated values, so onChanged fires only on a real change. The mark's
	 * visibility is only touched after doInit, because expandMark is lateinit until then.
	 */
	var expanded = false
		set(value) {
			if (field == value) return
			field = value
			if (isInitialized) expandMark.isVisible = value
			invalidateLayout()
			onChanged.dispatch(null)
		}

	@JvmField
	var onChanged = Signal<Any?>()

	lateinit var txt: TextField
		private set
	val text: TextField
		get() = txt
	private var altObject: DisplayContainer? = null
	private var useAlt = false
	private var fixedAlpha = false
	private var ticker: DelayTimer? = null
	private val period = 1500
	private lateinit var expandMark: DisplayObject
	override val displayName = "TemperatureIndicator"

	/**
	 * Only refreshes the text when the delta reports a full change or a weather change, so other
	 * moment changes are ignored.
	 */
	private val weatherListener = object : EventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			val delta = value.delta as MomentModelDelta
			if (delta.all || delta.weather) {
				updateText()
			}
		}
	}

	private val threadListener = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			// Unit changes are routed through threadController.post rather than calling updateText
			// directly.
			threadController.post {updateText()}
		}
	}

	private val stageListener = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			updateColors()
		}
	}

	private val tickListener = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			if (!fixedAlpha) return
			if (!isInitialized) return
			val ticker = checkNotNull(ticker)
			// Pulses the mark's alpha between 0 and 1 once per period
			var alpha = abs((ticker.tickCount * ticker.delay % period).toFloat() / period - 0.5f) * 2f * 1f
			if (!isWorldEnabled) alpha *= 0.5f
			expandMark.alpha = alpha
		}
	}

	init {
		name = "TemperatureIndicator"
	}

	/**
	 * This may return null when useAlt is set and no alternate object has been assigned.
	 */
	override val displayObject: DisplayObject? get() {
		val defaultObject = defaultObject
		val altObject = altObject
		return if (useAlt) altObject else defaultObject
	}

	override fun doDispose() {
		super.doDispose()
		ticker?.dispose()
		ticker = null
	}

	override fun doInit() {
		val textField = FontStyleFactory.create(fontStyle)
		addChild(textField)
		this.txt = textField

		val expandMark = Stage.current().getAtlas().getSprite("left-expand-triangle")
		expandMark.setColor(0xffffff)
		expandMark.isVisible = false
		addChild(expandMark)
		this.expandMark = expandMark
	}

	override fun doLayout() {
		if (isSizeDirty) updateSize()

		// Offsets are floored to whole pixels, so width 100 and text width 37 give 31.5, which
		// becomes 31.
		txt.x = floor((width / 2 - txt.width / 2).toDouble()).toFloat()
		txt.y = floor((height / 2 - txt.height / 2).toDouble()).toFloat()

		val scale = requireStage().uiManager.dpiScale
		// The mark sits a fixed, scale-adjusted inset from the left edge; a dpiScale of 1.5 gives
		// 6.
		expandMark.x = floor((4 * scale).toDouble()).toFloat()
		expandMark.y = floor((measuredHeight / 2 - DisplayUtils.getHeight(expandMark) / 2).toDouble()).toFloat()
		content?.let { DisplayUtils.setSize(it, measuredWidth, measuredHeight) }

		updateColors()
	}

	/**
	 * Every listener added here is removed in doStageRemoved. The immediate updateText syncs the
	 * text with the model on attach.
	 */
	override fun doStageAdded() {
		super.doStageAdded()
		requireStage().uiManager.getTicker().add(stageListener)
		momentModel.onChange.add(weatherListener)
		UnitSettings.onChange.add(threadListener)
		updateText()
	}

	override fun doStageRemoved() {
		super.doStageRemoved()
		requireStage().uiManager.getTicker().remove(stageListener)
		momentModel.onChange.remove(weatherListener)
		UnitSettings.onChange.remove(threadListener)
	}

	private fun updateText() {
		val s = WeatherUtil.formatTemperature(momentModel.weather, false, false)
		txt.setText(s)
		updateColors()

		with(expandMark) {
			isVisible = expanded
		}
		invalidate()
	}

	private fun updateColors() {
		val style = requireStage().uiManager
		val color = style.getColor("color")
		var alpha = style.getAlpha("alpha")
		// A disabled world halves the style alpha, so 0.8 becomes 0.4.
		if (!isWorldEnabled) alpha *= 0.5f
		txt.setColor(color)
		txt.alpha = alpha
		expandMark.setColor(color)
		// When fixedAlpha is set, the tick listener controls the mark's alpha instead.
		if (!fixedAlpha) expandMark.alpha = alpha
	}

	companion object
}
