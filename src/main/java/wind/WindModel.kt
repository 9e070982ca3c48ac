package wind

import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import kotlin.math.PI
import kotlin.math.sin

/**
 * The wind of a landscape: the weather's wind speed, signed by its direction (positive blows to
 * the right), with gusts that come and go while it plays. [onChange] fires on each change of
 * [speed].
 */
class WindModel {
    @JvmField
    val onChange = Signal<Event>()

    /**
     * Metres per second; 0 when the wind is unknown.
     */
    var speed = 0f
        private set

    private var play = false

    var isPlay: Boolean
        get() = play
        @JvmName("assignPlay") set(value) = setPlay(value)

    private var context: LandscapeContext? = null
    private var baseSpeed = 0f
    private var gustTime = 0f

    private val onContextChange = EventListener<DeltaEvent> {
        val delta = (it as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.wind || delta.weather) updateBase()
    }

    private val onTick = EventListener<Event> {
        val context = context ?: return@EventListener
        gustTime += context.ticker.delayTime / 1000f
        update()
    }

    fun attach(context: LandscapeContext) {
        if (this.context === context) return
        detach()
        this.context = context
        context.onChange.addListener(onContextChange)
        if (isPlay) context.ticker.onTick.addListener(onTick)
        updateBase()
    }

    fun setContext(context: LandscapeContext) = attach(context)

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        val context = context ?: return
        if (value) context.ticker.onTick.addListener(onTick) else context.ticker.onTick.removeListener(onTick)
    }

    fun dispose() {
        setPlay(false)
        detach()
    }

    private fun detach() {
        val context = context ?: return
        context.onChange.removeListener(onContextChange)
        if (isPlay) context.ticker.onTick.removeListener(onTick)
        this.context = null
    }

    private fun updateBase() {
        val context = context ?: return
        var value = context.windSpeed
        if (value.isNaN()) value = 0f
        // The wind blows to the left when it comes from the east (direction 0..180 degrees).
        val direction = context.windDirection
        if (!direction.isNaN() && direction > 0f && direction < 180f) value = -value
        baseSpeed = value
        update()
    }

    /**
     * Gusts add up to a quarter of the base speed, in two overlapping waves of 7 and 17 seconds.
     */
    private fun update() {
        val gust = if (isPlay) {
            1f + 0.15f * sin(2 * PI * gustTime / 7f).toFloat() + 0.1f * sin(2 * PI * gustTime / 17f).toFloat()
        } else 1f
        val value = baseSpeed * gust
        if (value == speed) return
        speed = value
        // An event, not null: its listeners (the firs) take a non-null one.
        onChange.dispatch(Event("change"))
    }
}
