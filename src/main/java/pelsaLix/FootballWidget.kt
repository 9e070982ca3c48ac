/*
 * Shows a spinning ball badge with an optional day countdown and a tooltip, and launches a
 * football game when the ball is tapped. On stage entry it subscribes to a day-change signal, a
 * tick timer and the screen's after-layout signal; stage removal unsubscribes all three.
 * updateVisibility decides from two fixed millisecond bounds whether the ball, its countdown label
 * or neither shows. An optional tooltip is shown once, about a second after stage entry, until a
 * dismissal or a tap marks the feature as seen.
 */
package pelsaLix

import app.common.App
import device.DeviceInfo
import font.FontStyleFactory
import font.TextField
import football.FootballScreen
import app.locale.Localizer
import app.ui.scheme.BaseLandscapeView
import util.NumberUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DisplayTransform
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite
import app.landscape.stage.LandscapeStage
import app.sound.DelayTimer
import app.sound.TimeFormat
import ui.scroll.Tooltip
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions
import java.util.Calendar
import kotlin.math.PI

class FootballWidget(private val view: BaseLandscapeView) : Badge() {
    private var isActive = false
    private var bubble: Tooltip? = null
    /**
     * Converts 0.25 degrees to radians; this is added to the ball's rotation on every timer tick.
     */
    private val rotationSpeed = 0.25f * PI.toFloat() / 180f
    /**
     * -1 means no automatic tooltip is pending; otherwise it is the App.timeMillis value after
     * which rotationListener shows it.
     */
    private var autoShowTime = -1L
    private val touchDispatcher = TapListener()
    private val touchHandler = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            onBallTapped()
        }
    }
    private val tmpPoint = PointF2()
    private val momentModel: MomentModel
    private val ball: TextureSprite
    private val label: TextField
    private val ballSize: Float
    private val timer: DelayTimer
    private var startDate: Long = 0
    private var endDate: Long = 0
    /**
     * Keeps the tooltip over the ball after each screen layout, and drops it when the parent
     * container is hidden so it does not float over nothing.
     */
    private val afterLayoutListener: EventListener<Event> = EventListener { _ ->
        if (bubble == null) return@EventListener
        val parent = parent as DisplayContainer
        if (!parent.isVisible) {
            if (bubble != null) {
                bubble!!.dispose()
                bubble = null
                return@EventListener
            }
        }
        updateBubblePosition()
    }

    private val rotationListener: EventListener<Event> = EventListener {
        ball.rotation += rotationSpeed
        // The tick listener also checks the pending auto-show time, so the tooltip can only appear
        // while the timer runs between stage entry and removal.
        if (autoShowTime != -1L && App.timeMillis > autoShowTime) {
            autoShowTime = -1L
            if (isVisible) {
                showBubble()
            }
        }
    }

    private val dayChangeListener: EventListener<Event> = EventListener {
        updateVisibility()
    }

    /**
     * Registered with addOnce in showBubble and clears the bubble reference on dismissal; only
     * motion state 2 also records the feature as seen.
     */
    private val bubbleDismissListener: EventListener<Any> = EventListener {
        val tooltip = checkNotNull(bubble)
        if (tooltip.motionState == 2) {
            App.backgroundThread.post {
                GameOptions.Football.isSeen = true
            }
        }
        bubble = null
    }

    init {
        val atlas = LandscapeStage.instance.atlas
        momentModel = view.locationHolder.moment
        val theme = view.stage.theme
        val themeScale = theme.scale
        ball = TextureSprite(atlas.findRegion("soccer-ball"))
        ball.name = "ball"
        // Puts the pivot at the sprite's centre, divided by scale to get unscaled units, so
        // rotation spins the ball in place.
        ball.pivotX = ball.width / 2f / ball.scale
        ball.pivotY = ball.height / 2f / ball.scale
        isInteractive = true
        touchDispatcher.start(this, touchHandler)
        minTouchWidth = 50 * themeScale
        minTouchHeight = minTouchWidth
        addChild(ball)
        val textStyle = theme.fontStyles.textStyle
        label = FontStyleFactory.create(textStyle)
        label.setText("?")
        label.alignment = 0
        val shadow = DisplayTransform(0x888888, 0.8f)
        shadow.scaleY = 2f
        shadow.scaleX = shadow.scaleY
        label.setShadow(shadow)
        addChild(label)
        addChild(label)
        // Scales the ball so its height matches the text size, e.g. size 16 and a 64-pixel texture
        // give 0.25; ballSize is read after this scaling.
        val labelScale = textStyle.size * 1f / ball.height
        ball.scaleX = labelScale
        ball.scaleY = labelScale
        ballSize = ball.width
        timer = DelayTimer(16L)
        // Both bounds are built in a GMT calendar and stored as milliseconds for
        // TimeFormat.daysUntil.
        val c = App.createGmtCalendar()
        c[Calendar.YEAR] = 2022
        c[Calendar.MONTH] = 10
        c[Calendar.DAY_OF_MONTH] = 21
        startDate = c.toMillis()
        c[Calendar.YEAR] = 2022
        c[Calendar.MONTH] = 11
        c[Calendar.DAY_OF_MONTH] = 18
        endDate = c.toMillis()
    }

    private fun onBallTapped() {
        // Taps are ignored on a locked device or in stage mode 2, before any state changes.
        if (DeviceInfo.isLocked() || view.stageMode == 2) {
            return
        }
        if (autoShowTime != -1L) {
            autoShowTime = -1L
        }
        if (bubble != null) {
            bubble!!.reset()
        }
        val gameLauncher = view.window.getGameLauncher()
        // A new game starts only when the launcher has none running, so repeated taps do not stack
        // games.
        if (gameLauncher.game == null) {
            val game = FootballScreen(view)
            gameLauncher.startGame(game)
        }
        App.backgroundThread.post {
            GameOptions.Football.isSeen = true
        }
    }

    private fun updateBubblePosition() {
        val view = view.screen
        // The ball's pivot is its centre, so subtracting half its size gives the top-left corner,
        // which is then mapped to global and then screen coordinates.
        tmpPoint.set(ball.x - ball.width / 2, ball.y - ball.height / 2)
        var point: PointF2 = localToGlobal(tmpPoint, tmpPoint)
        point = view.globalToLocal(point, point)
        val globalBounds = Rect2(point.x, point.y, ball.width, ball.height)
        checkNotNull(bubble).setGlobalBounds(globalBounds)
    }

    private fun showBubble() {
        if (bubble != null) {
            bubble!!.dispose()
        }
        bubble = Tooltip()
        bubble!!.setAlign(1)
        bubble!!.setMargin(0)
        bubble!!.setText(Localizer.translate("Tap the ball to play"))
        // The tooltip hides itself after 5000 ms.
        bubble!!.setAutoHideDelay(5000L)
        bubble!!.prepare()
        val view = view.screen
        bubble!!.fontStyle = this.view.stage.theme.fontStyles.tooltipStyle
        view.addChild(bubble!!)
        updateBubblePosition()
        bubble!!.show()
        bubble!!.dispatcher.addOnce(bubbleDismissListener)
    }

    // The ball is shown while the date range is running, and with a day countdown up to three days before it
    private fun updateVisibility() {
        val timeZoneOffset: Long = TimeFormat.getTimeZoneOffset(momentModel.moment.getTimeZone())

        val timeLeft: Long = TimeFormat.daysUntil(startDate, timeZoneOffset)
        val timeToEnd: Long = TimeFormat.daysUntil(endDate, timeZoneOffset)

        // Example: timeLeft 0 and timeToEnd 5 means in range, shown at alpha 0.6 with no label;
        // timeLeft 2 shows the label "2" at full alpha.
        val isTodayInRange: Boolean = timeLeft <= 0 && timeToEnd >= 0

        val isAlmostTime: Boolean = (timeLeft > 0) && (timeLeft <= 3.0f)

        isActive = isTodayInRange || isAlmostTime
        val visible = isAlmostTime || isTodayInRange
        ball.isVisible = visible
        if (visible) {
            ball.alpha = 1f
            if (isTodayInRange) {
                ball.alpha = 0.6f
            }
        }
        label.isVisible = isAlmostTime
        if (isAlmostTime) {
            label.setText("" + timeLeft)
        }
        invalidate()
    }


    /**
     * Stops tap handling and disposes any tooltip, which stage removal alone leaves in place.
     */
    override fun doDispose() {
        touchDispatcher.stop()
        if (bubble != null) {
            bubble!!.dispose()
            bubble = null
        }
        super.doDispose()
    }

    override fun doLayout() {
        val theme = view.stage.theme
        val themeScale = theme.scale
        val pad = 4 * themeScale
        // With themeScale 1 and ballSize 16, the ball centre lands at (16, 8), the label at x 28,
        // and the width is 24 plus the label width.
        ball.x = NumberUtils.round(ballSize / 2f + 8 * themeScale)
        ball.y = NumberUtils.round(ballSize / 2f)
        label.x = NumberUtils.round(ball.x + ballSize / 2f + pad)
        label.y = NumberUtils.round(ball.y - label.height / 2f)
        setSize(ballSize + 2 * pad + label.width, ballSize + pad)
    }

    override fun doStageAdded() {
        momentModel.day.onChange.add(dayChangeListener)
        timer.onTick.add(rotationListener)
        timer.start()
        updateVisibility()
        // The tooltip is scheduled one second ahead only when it has not been seen and tutorials
        // are complete.
        if (!GameOptions.Football.isSeen && GeneralOptions.areTutorialsComplete) {
            autoShowTime = App.timeMillis + 1000L
        }
        view.screen.onAfterLayout.add(afterLayoutListener)
    }

    override fun doStageRemoved() {
        view.screen.onAfterLayout.remove(afterLayoutListener)
        momentModel.day.onChange.remove(dayChangeListener)
        timer.onTick.remove(rotationListener)
        timer.stop()
    }

    override fun start() {
        updateVisibility()
    }

    override fun isActive(): Boolean = isActive
}
