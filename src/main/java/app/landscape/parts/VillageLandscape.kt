/*
 * Builds the village scene as a season book of parts, each placed at its own parallax distance,
 * and drives its sounds. doInit adds the parts, then creates the sound context and the bird sound
 * and hooks them to the landscape context. Context changes and play changes then update both.
 * doDispose unhooks the listener before it disposes the sound context.
 */
package app.landscape.parts

import airplane.AirplaneSpawner
import app.balloon.BalloonsPart
import app.common.FloatRange
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.SeasonBookLandscape
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.sound.SoundContext

/**
 * The default landscape: distant hills, a farm house whose windows light up after dark, a field,
 * birds, balloons and airplanes, with the farm's rooster and goat heard by day.
 */
class VillageLandscape : SeasonBookLandscape() {
    private lateinit var soundContext: SoundContext
    private lateinit var birdSound: BirdSound

    override fun doInit() {
        val seasonBook = initSeasonBook(1000f)
        val hills = DistantHillsLandscape()
        seasonBook.add(hills)

        var ground = SnowGroundPart("ground_mc", 400f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1000f)
        seasonBook.add(ground)

        val fence = DistanceTint("fence_mc")
        fence.setParallaxDistance(1000f)
        seasonBook.add(fence)

        // The ground variable is reused for a second snow part, trees_mc at distance 800, so both
        // ground_mc and trees_mc take snow in winter.
        ground = SnowGroundPart("trees_mc", 800f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1000f)
        seasonBook.add(ground)

        val house = WindowLights("house_mc")
        house.setParallaxDistance(1000f)
        seasonBook.add(house)

        val birds = BirdPart(600f, "birds", "ground_mc")
        seasonBook.add(birds)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 700f
        snowman.vectorY = 900f
        snowman.setParallaxDistance(1000f)
        seasonBook.add(snowman)

        val spawner = AirplaneSpawner()
        spawner.heightRange = FloatRange(400f, 700f)
        spawner.distanceRange = FloatRange(1000f, 2500f)
        seasonBook.add(spawner)

        val balloons = BalloonsPart("balloons", "trees_mc")
        // baseY is 785 vector units times the view's vectorScale, so a vectorScale of 2 puts the
        // balloons at 1570.
        balloons.baseY = 785 * landscapeView.vectorScale
        balloons.setParallaxDistance(1500f)
        seasonBook.add(balloons)

        // The egg hunt places its two eggs on ground_mc.
        if (context.pelsaLix.isEnabled) {
            seasonBook.add(PelsaLixPart())
        }

        // BirdSound takes the sound context, so the context is built first, and setPlay gives it
        // the current play state before the first update.
        soundContext = SoundContext(context.soundManager, context)
        birdSound = BirdSound(soundContext)
        soundContext.setPlay(isPlay)
        context.onChange.add(onLandscapeContextChange)
        // The sounds are updated once here because the listener only runs on later changes.
        soundContext.update()
        birdSound.update()
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // Only full, weather or time changes touch the sounds, and any other delta leaves them
            // as they are.
            if (delta.all || delta.weather || delta.time) {
                soundContext.update()
                birdSound.update()
            }
        }
    }

    override fun doPlayChange(play: Boolean) {
        super.doPlayChange(play)
        soundContext.setPlay(play)
    }

    override fun doDispose() {
        // The listener is removed first so that no context change reaches soundContext after it is
        // disposed.
        context.onChange.remove(onLandscapeContextChange)
        soundContext.dispose()
        super.doDispose()
    }
}
