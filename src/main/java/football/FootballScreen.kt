/*
 * Runs a keep-the-ball-up mini game drawn over the landscape view, where a dragged shoe sprite
 * hits a falling ball and each ball lost costs one of three lives. onStart builds the shoe, starts
 * a 16 ms timer and slides every control in, while the tick handler steps the ball, spawns the
 * next one once nextBallTime passes and spins the spare-ball icons. Touch events move the shoe
 * through dragFoot, and the Ball calls back into addScore and onBallLost. endGame stores the high
 * score and shows the Start and Share buttons. onFinish slides everything out, and onRun holds the
 * finish callback until those slides end.
 */
package football

import app.diagnostics.Analytics2
import app.common.App
import app.state.Devices
import indicator.IndicatorMessage
import app.ui.scheme.BaseLandscapeView
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite
import app.view.task.ViewTask
import sound.SoundConfig
import app.landscape.stage.LandscapeStage
import font.TextField
import font.FontStyleFactory
import app.sound.DelayTimer
import app.ui.Button2
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballScreen(view: BaseLandscapeView): ViewTask(view) {

    /**
     * Set after the first "High Score" message so a run beats the stored score with only one
     * announcement.
     */
    private var highScoreNotified = false
    private lateinit var timer: DelayTimer
    /**
     * App time of the previous tick, used by tickHandler to measure the frame length.
     */
    private var lastTime = 0L
    private var finishCallback: (() -> Unit)? = null
    private var ball: Ball? = null
    lateinit var foot: DragTracker

    private lateinit var footRevealController: DobSlideController
    private val background: ColorQuad
    private val exitButton: Button2
    private val shareButton: Button2
    private val shareButtonSlide: DobSlideController
    private val startButton: Button2
    private val startButtonSlide: DobSlideController
        
    private var gameOver = false
    private var score = 0L
    private var highScore = 0L

    val level = Level()
    private val scoreText: TextField
    private val bottomLeft: Box
    private var balls: Array<SoccerBall>
    private val highScoreText: TextField
    /**
     * Every controller added in onStart, slid in together there and out together in onFinish.
     */
    private val slideControllers = ArrayList<DobSlideController>()
    @get:JvmName("getUiScale") @set:JvmName("setUiScale") // the skin's scale, not the display object's
    var scale = 0f
    /**
     * Counts the ball in play plus the spares shown bottom-left.
     */
    private var livesLeft = 3
    /**
     * App time at which updateFrame spawns the next ball; -1 means no ball is waiting.
     */
    private var nextBallTime = -1L
    /**
     * Slides still running when onRun was called; finishSlideIfDone runs the finish callback when
     * it reaches zero.
     */
    private var pendingSlides = -1
    /**
     * Reused for every drag so converting a touch to local coordinates allocates nothing.
     */
    private val touchPoint = PointF2()
    companion object

    private val exitHandler = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            finish()
        }
    }
    
    private val shareHandler = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            App.get().post {
                shareScore()
            }
        }
    }
    
    private val startHandler = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            startGame()
        }
    }
    
    
    init {
        val textures = LandscapeStage.stage.landscapeTextures
        val skin = view.getStage().getSkin()
        scale = skin.getScale()
        isInteractive = true

        // A dark, 40% opaque layer behind the game, stretched to the full screen in doLayout.
        background = ColorQuad().apply {
            color = 0x222222
            setAlpha(0.4f)
            this@FootballScreen.addChild(this)
        }

        exitButton = Button2().apply {
            setFocusEnabled(false)
            name = "game-button"
            setText(Localizer.get("Exit"))
            validate()
            onPress.add(exitHandler)
            this@FootballScreen.addChild(this)
        }
        
        // The Share and Start buttons are not added as children here; endGame adds them after the
        // first lost game.
        shareButton = Button2().apply {
            setFocusEnabled(false)
            name = "game-button"
            setText(Localizer.get("Share"))
            validate()
            onPress.add(shareHandler)
        }

        shareButtonSlide = DobSlideController(shareButton)

        startButton = Button2().apply {
            setFocusEnabled(false)
            name = "game-button"
            setText(Localizer.get("Start"))
            onPress.add(startHandler)
        }

        startButtonSlide = DobSlideController(startButton)

        bottomLeft = Box().apply {
            name = "bottomLeft"
        }
        val afont = skin.getStyles().getTimeFontStyle()
        scoreText = FontStyleFactory.create(afont).apply {
            isInteractive = false
            setText("0")
            name = "score"
            type = 0
            multColor = 0xffffff
        }
        bottomLeft.addChild(scoreText)
        
        // Lays out three spare-ball icons left to right under the score, each gap px = 8 * scale
        // wide.
        var x = 0f
        var px = 8 * scale
        var sh = 0f
        val list = ArrayList<SoccerBall>()
        for (i in 0..2) {
            val result = SoccerBall()
            val texture = textures.getTexture("soccer-ball")
            val sprite = TextureSprite(texture)
            // Dividing by the sprite's scale gives the pivot in unscaled texture units, so the
            // icon turns about its centre.
            sprite.pivotX = sprite.getWidth() / 2 / sprite.getScale()
            sprite.pivotY = sprite.getHeight() / 2 / sprite.getScale()
            sprite.setScale(0.4f)
            val sw = sprite.getWidth()
            sh = sprite.getHeight()
            list.add(result)
            sprite.x = x + sw / 2
            sprite.y = scoreText.height + sh / 2 + px
            // Random starting angle and a spin speed between 0.001 and 0.0015 radians per
            // millisecond, which updateFrame applies each step.
            sprite.rotation = (Random.nextFloat() * Math.PI * 2.0).toFloat()
            x += sw + px
            bottomLeft.addChild(sprite)
            result.sprite = sprite
            result.spinSpeed = Random.nextFloat() * 0.0005f + 0.001f
        }
        balls = list.toTypedArray()
        // Tall enough for the score text, one gap, the icon row and a second gap.
        bottomLeft.setSize(150 * scale, scoreText.height + px + sh + px)
        updateBallVisibility()
        addChild(bottomLeft)
        
        highScoreText = FontStyleFactory.create(afont).apply {
            isInteractive = false
            setText("")
            name = "score"
            type = 0
            multColor = 0xffffff
        }

        highScoreText.setScale(0.6f)

        addChild(highScoreText)
    }

    private fun dragFoot(event: PixiEvent) {
        touchPoint.x = event.getX()
        touchPoint.y = event.getY()
        // Converted before the enabled check, so touchPoint always holds the latest touch.
        globalToLocal(touchPoint, touchPoint)
        if (!foot.isEnabled) return
        // Puts the shoe a little left of and above the finger, scaled by the device scale.
        var toX = touchPoint.x - Devices.getScale() * 0.1f
        var toY = touchPoint.y - Devices.getScale() * 0.4f
        // Keeps at least a quarter of the shoe width inside each side and stops the shoe from
        // going above the top or far below the bottom.
        toX = Math.min(Math.max(toX, foot.view.width * 0.25f), width - foot.view.width * 0.25f)
        toY = Math.min(Math.max(toY, 0f), height - foot.view.height * 0.25f)
        foot.onDrag(toX, toY)
        val ball = this.ball
        // A collision is only checked while the shoe's vertical velocity is below 0.5.
        if (ball != null && foot.velocity.y < 0.5) {
            ball.handleFootCollision()
        }
    }
    
    private fun shareScore() {
        // The text is built before the desktop check, so on desktop nothing is shared.
        val message = "\u26bD " + Localizer.get("Football") + ", " + Localizer.get("High Score") + ": " + highScore + ", #" + Localizer.get("YoWindow Weather") + " " + StoreUtil.shortDownloadFreeUrl
        if (Devices.isDesktop) return
        view.getSettings().share(Localizer.get("YoWindow Weather"), message)
    }
    
    /**
     * Builds a fresh ball at the top of the screen, pivoted on its centre like the spare icons.
     */
    private fun spawnBall() {
        val textures = LandscapeStage.stage.landscapeTextures
        val texture = textures.getTexture("soccer-ball")
        val sprite = TextureSprite(texture)
        sprite.pivotX = sprite.getWidth() / 2 / sprite.getScale()
        sprite.pivotY = sprite.getHeight() / 2 / sprite.getScale()
        val ball = Ball(this, sprite)
        sprite.isInteractive = false
        // The base size and the collision radius start as half the unscaled sprite width;
        // animateToScale then grows it to the current level's scale.
        ball.baseSize = sprite.getWidth() / 2
        ball.radius = ball.baseSize
        val dx = this.width * 0.01f
        // Shifts the drop point 1% of the width left or right at random so the ball does not fall
        // dead centre.
        val xOffset = if (Random.nextFloat() < 0.5f) -dx else dx
        ball.x = this.width / 2 + xOffset
        ball.y = 0f
        addChild(ball.view)
        ball.animateToScale(level.ballScale)
        this.ball = ball
    }       

    /**
     * Starts a new round after Game Over: three lives, the buttons slide away, the shoe is enabled
     * and the first ball is due one second later.
     */
    private fun startGame() {
        gameOver = false
        score = 0
        val message = createMessage()
        message.textField.setText(Localizer.get("Start"))
        message.show()

        livesLeft = 3
        updateBallVisibility()
        highScoreText.isVisible = false
        shareButtonSlide.direction = 2
        shareButtonSlide.slideOut()
        startButtonSlide.direction = 2
        startButtonSlide.slideOut()
        // The shoe starts at the bottom centre before it slides back in.
        foot.onDrag(width / 2f, height - foot.view.height)
        foot.isEnabled = true
        footRevealController.direction = 1
        footRevealController.slideOut()
        val nextBallTime = App.time() + 1000

        this.nextBallTime = nextBallTime
    }

    
    /**
     * Runs at each timer tick; a gap over 250 ms is treated as one 16 ms step so a paused app does
     * not jump the game ahead.
     */
    private val tickHandler = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val time = App.time()
            var dt = time - lastTime
            lastTime = time
            if (dt > 250) dt = 16L
            if (dt <= 16L) return updateFrame(dt)

            // A long frame is played as several steps of about 16 ms
            val count = (dt / 16L).toFloat().roundToInt()
            dt /= count

            for (i in 0 until count) {
                updateFrame(dt)
            }
        }
    }

    /**
     * Advances the ball and the spare-icon spin by dt milliseconds and spawns a waiting ball when
     * its time has passed.
     */
    private fun updateFrame(dt: Long) {
        ball?.update(dt)
        val nextBallTime = this.nextBallTime
        if (nextBallTime != -1L && nextBallTime < App.time()) {
            // Cleared before spawning so the same due time spawns only one ball.
            this.nextBallTime = -1L
            spawnBall()
        }
        for (ball in balls) {
            if (ball.sprite.isVisible)
                ball.sprite.rotation += dt * ball.spinSpeed
        }
    }

    /**
     * Marks each event as not bubbling and sends types 0, 1 and 2 to the down, up and move
     * handlers.
     */
    private val motionHandler = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent) {
            event.bubbles = false
            when (event.getType2()) {
                0 -> onTouchDown(event as PixiEvent)
                1 -> onTouchUp(event as PixiEvent)
                2 -> onTouchMove(event as PixiEvent)
            }
        }
    }

    /**
     * With three lives, icons 0 and 1 show; with one life, none do.
     */
    private fun updateBallVisibility() {
        // The ball in play is not shown among the spare ones
        for (i in 0..2) {
            balls[i].sprite.isVisible = i < livesLeft - 1
        }
    }
    
    /**
     * Every message is centred on the screen.
     */
    private fun createMessage(): IndicatorMessage {
        val font = view.getStage().getSkin().getStyles()
        val message = IndicatorMessage(font, this)
        message.x = width / 2f
        message.y = height / 2f
        return message
    }
    
    /**
     * Ends the round: logs the level reached, resets the level to 1, saves a new high score and
     * brings in the Start and Share buttons.
     */
    private fun endGame() {
        gameOver = true
        val params = HashMap<String, String>()
        params.put("level", "" + level.level)
        Analytics2.logEvent("game_football_lost", params)
        level.level = 1
        if (score > highScore) {
            highScore = score
            // Saving is posted to the app thread; the prize path also needs the score above 100, a
            // free license, ads available and no prize granted before.
            App.get().post {
                val settings = GameOptions.Football
                settings.setHighScore(highScore)
                if (score > 100) {
                    val model = YoModel
                    if (model.licenseManager.isFree && model.isAdsAvailable && !settings.isPrizeGranted) {
                        settings.setPrizeGranted(true)
                        model.licenseManager.resetTrialStart()
                        view.getSettings().save()                        
                    }
                }
            }
        }
        val message = createMessage()
        message.duration = 2000
        message.textField.setText(Localizer.get("Game Over"))
        message.show()
        
        highScoreText.setText(Localizer.get("High Score") + " " + highScore)
        // The high score line stays hidden until some score has been recorded.
        val visible = highScore != 0L
        highScoreText.isVisible = visible
        if (visible) {
            val footPadding = 4 * scale
            highScoreText.x = width / 2f
            highScoreText.y = height - footPadding
            highScoreText.pivotX = highScoreText.width / 2
            highScoreText.pivotY = highScoreText.height
        }
        
        foot.isEnabled = false
        footRevealController.direction = 2
        footRevealController.slideOut()
        
        // The buttons are added only on the first game over; later games reuse them.
        if (startButton.parent == null) {
            addChild(startButton)
        }
        startButton.validate()
        if (shareButton.parent == null) {
            addChild(shareButton)
        }
        shareButton.validate()
        // Laying out again after adding the buttons places them before they slide in with the same
        // direction 1 that onStart uses.
        invalidate()
        apply()
        
        shareButtonSlide.direction = 1
        shareButtonSlide.slideOut()
        startButtonSlide.direction = 1
        startButtonSlide.slideOut()
    }

    /**
     * Needs onStart to have run first, since timer is lateinit.
     */
    override fun onFinish() {
        startButton.onPress.remove(exitHandler)
        shareButton.onPress.remove(exitHandler)
        exitButton.onPress.remove(exitHandler)

        if (Devices.isMobile()) {
            App.get().post {
                if (isDisposed) return@post
                view.getSettings().refresh()
            }
        }
        // Stops the ticks before the slides so the game no longer moves while it leaves.
        timer.stop()
        timer.onTick.remove(tickHandler)
        // onRun waits for the slides only once this flag is set.
        started = true
        val n = slideControllers.size
        for (i in 0 until n) {
            val controller = slideControllers[i]
            controller.direction = 2
            controller.slideOut()
        }
        onMotion.remove(motionHandler)
        // The ball is not among slideControllers, so it gets its own controller to slide away with
        // the rest.
        ball?.let {
            val controller = DobSlideController(it.view)
            controller.box = this
            controller.direction = 2
            controller.slideOut()
        }
    }

    /**
     * Sets up a session: logs the start, shows the 100-point goal for five seconds, starts the
     * tick timer, builds the shoe, loads the stored high score and slides every control in.
     */
    override fun onStart() {
        var params = HashMap<String, String>()
        params.put("action", "start")
        Analytics2.logEvent("game_football", params)
        if (Devices.isMobile()) {
            App.get().post {
                if (isDisposed) return@post
                if (view.isLoading()) return@post
                view.getSettings().start()
            }
        }
        val scale = view.stage.uiManager.dpiScale
        val textures = LandscapeStage.stage.landscapeTextures
        val message = createMessage()
        message.setSpeed(3.0f)
        message.duration = 5000
        message.textField.setText(Localizer.format("Score {0} points", "100"))
        message.show()
        background.setAlpha(0.4f)
        onMotion.add(motionHandler)

        // The timer must exist before onFinish, which stops it.
        timer = DelayTimer(16)
        lastTime = App.time()
        timer.onTick.add(tickHandler)
        timer.start()

        // The shoe is created here, before the first layout, because doLayout moves it and would
        // fail on the uninitialized foot.
        foot = DragTracker(this, TextureSprite(textures.getTexture("soccer-shoe")).apply {
            isInteractive = false
        }.also {
            addChild(it)
        }).apply {
            // The pivot sits at the horizontal centre and one radius down from the top of the
            // unscaled texture.
            radius = 15 * scale
            view.apply {
                pivotX = width / 2 / getScale()
                pivotY = radius
            }
        }

        footRevealController = DobSlideController(foot.view)

        this.highScore = GameOptions.Football.getHighScore()
        updateScoreText()

        invalidate()
        apply()

        spawnBall()

        slideControllers.add(DobSlideController(exitButton))
        slideControllers.add(DobSlideController(bottomLeft))
        slideControllers.add(DobSlideController(highScoreText))
        slideControllers.add(footRevealController)
        slideControllers.add(startButtonSlide)
        slideControllers.add(shareButtonSlide)

        for (controller in slideControllers) {
            controller.box = this
            controller.direction = 1
            controller.slideOut()
        }
    }

    /**
     * If the screen never started, the callback runs at once; otherwise it waits until every slide
     * controller has finished.
     */
    override fun onRun(callback: () -> Unit) {
        if (!started) {
            callback()
            return
        }
        finishCallback = callback
        val n = slideControllers.size
        pendingSlides = n
        for (i in 0 until n) {
            val controller = slideControllers[i]
            // Controllers already at rest count as done at once; sliding ones count down through a
            // one-time listener.
            if (!controller.isSliding) {
                finishSlideIfDone()
                continue
            }
            controller.dispatcher.once(object : EventListener<Any> {
                override fun onEvent(event: Any) {
                    finishSlideIfDone()
                }
            })
        }
    }

    /**
     * finishCallback must be set before the count reaches zero, or checkNotNull throws.
     */
    private fun finishSlideIfDone() {
        --pendingSlides
        if (pendingSlides <= 0) {
            checkNotNull(finishCallback).invoke()
        }

    }

    private fun onTouchDown(event: PixiEvent) {
        // A touch down is consumed so it does not reach the landscape beneath.
        event.consumed = true
        dragFoot(event)
    }

    private fun onTouchUp(event: PixiEvent) {
    }

    private fun onTouchMove(event: PixiEvent) {
        dragFoot(event)
    }

    /**
     * Places the exit button top-left and share top-right below the window's top inset, rounded to
     * whole pixels, the start button centred 40 * scale above the bottom and the score box at the
     * bottom-left.
     */
    override fun doLayout() {
        background.setSize(width, height)
        
        var topInset = view.getWindow().getTopInset()
        
        exitButton.x = (8 * scale).roundToInt().toFloat()
        exitButton.y = (topInset + 8 * scale).roundToInt().toFloat()
        
        shareButton.validate()
        shareButton.x = (width - shareButton.width - 8 * scale).roundToInt().toFloat()
        shareButton.y = (topInset + 8 * scale).roundToInt().toFloat()
        
        startButton.x = width / 2 - startButton.width / 2
        startButton.y = height - startButton.height - 40 * scale
        
        bottomLeft.x = 10 * scale
        bottomLeft.y = height - bottomLeft.height
        
        val footPadding = 4 * scale
        highScoreText.x = width / 2f
        highScoreText.y = height - footPadding
        // Pivots at the bottom centre anchor the high score text 4 * scale above the bottom edge.
        highScoreText.pivotX = highScoreText.width / 2
        highScoreText.pivotY = highScoreText.height

        // Each layout puts the shoe back at the bottom centre.
        foot.onDrag(width / 2f, height - foot.view.height)
    }

    /**
     * Removes whichever ball is current, not the one passed in, and after Game Over only does that
     * cleanup.
     */
    fun onBallLost(ball: Ball) {
        val current = this.ball
        if (current != null) {
            current.reset()
            removeChild(current.view)
            this.ball = null
        }
        if (gameOver) return
        livesLeft--
        updateBallVisibility()
        var sound = "bus_ouch"
        var volume = 10f

        // While lives remain, one of two gasp sounds plays at volume 1; the last life lost plays
        // the louder ouch at 10.
        if (livesLeft > 0) {
            sound = "man_gasp-0" + ((Random.nextFloat() * 2).toInt() + 1)
            volume = 1f
        }
        
        playSound(sound, volume, 0f)
        if (livesLeft > 0) {
            // The next ball is spawned by updateFrame one second from now.
            nextBallTime = App.time() + 1000
        } else {
            endGame()
        }
    }

    /**
     * Adds one point; reaching 100 shows "You won!", beating a nonzero stored high score shows
     * "High Score" once, and every tenth point raises the level and grows the ball.
     */
    fun addScore() {
        score += 1
        var notification: String? = null
        if (score == 100L) {
            notification = Localizer.get("You won!")
            val params = HashMap<String, String>()
            params.put("action", "prize_score")
            Analytics2.logEvent("game_football", params)
        } else if (score > highScore && highScore != 0L && !highScoreNotified) {
            highScoreNotified = true
            notification = Localizer.get("High Score")
        }
        updateScoreText()
        if (score % 10 == 0L) {
            // A tenth point with no other message shows the score itself, for example "20".
            if (notification == null) notification = score.toString()
            level.level += 1
            // Needs a ball in play; checkNotNull throws otherwise.
            checkNotNull(ball).animateToScale(level.ballScale)
        }
        if (notification != null) {
            val message = createMessage()
            message.setSpeed(5.0f)
            message.textField.setText(notification)
            message.show()
            playSound("bus_applause", 10f, 0f)
        }     
    }

    private fun updateScoreText() {
        scoreText.setText(score.toString())
    }

    /**
     * Plays a sound through the screen's sound task, or does nothing when there is none.
     */
    fun playSound(name: String, volume: Float, toX: Float) {
        val task = this.view.getScreen().getSoundManager().getSoundTask()
        task ?: return
        // Maps x from 0..width to a pan of -1..1, so x = 0 gives -1 and NaN gives 0.
        val orientation = if (!java.lang.Float.isNaN(toX)) toX / getWidth() * 2 - 1 else 0f
        // The volume is the default volume times 0.02 times the given factor, so 10 gives a fifth
        // of the default.
        task.play("yolib/" + name, SoundConfig.DEFAULT.getVolume() * 0.02f * volume, orientation, 0)
    }
}
