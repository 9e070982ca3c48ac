/*
 * Plays random bird and animal sounds at intervals that follow the sound context's level. update()
 * turns the level into a mean interval. When that interval changes, it cancels the pending task
 * and schedules a new one. Each SoundPlayTask plays one sound and then schedules the next, so the
 * chain keeps going until it is canceled or the level becomes NaN or not positive.
 */
package app.landscape.parts

import app.random.RandomUtil
import random.RandomSource
import app.sound.DelayedTask
import app.util.FloatMath
import app.util.IntFormat
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

class BirdSound(soundContext: SoundContext) : SoundController(soundContext) {

    class SoundPlayTask(
        delay: Long,
        private val birdSound: BirdSound,
        private val soundName: String
    ) : DelayedTask(delay) {
        override fun run(isCanceled: Boolean) {
            // Cleared before the cancel check, so a task that has run or been canceled is never
            // canceled again by update().
            birdSound.pendingSound = null
            if (isCanceled) {
                return
            }
            val pan = RandomUtil.randomBetween(-1f, 1f)
            // Gives a random factor from 0.05 up to but not including 0.15, which is then scaled
            // by the manager's volume.
            val volumeRange = (RandomSource.random.nextFloat() * 0.1 + 0.05).toFloat()
            val volume = volumeRange * birdSound.pool.manager.getVolume()
            birdSound.pool.playSound(soundName, volume, pan, 0)
            birdSound.scheduleSound()
        }
    }

    private var pendingSound: DelayedTask? = null
    private var lastLevel: Float = Float.NaN

    private fun scheduleSound() {
        val averageDelay = lastLevel * 1000
        // The delay is drawn evenly from 0 up to twice averageDelay, so on average it equals
        // averageDelay.
        val delay = (averageDelay * RandomSource.random.nextFloat() * 2).toLong()
        val r = RandomSource.random.nextFloat()
        var name = "yolib/"
        name += when {
            // nextFloat is below 1, so about 90% of picks are a rooster with a number from
            // RandomUtil.randomInt(1, 3), and the rest are the goat.
            r < 0.9 -> "rooster-${IntFormat.format(RandomUtil.randomInt(1, 3))}"
            r < 1 -> "goat"
            else -> ""
        }

        val task = SoundPlayTask(delay, this, name)
        checkNotNull(soundContext.ticker).schedule(task)

        pendingSound = task

    }

    fun update() {
        val noise = soundContext.level
        val time = if (!noise.isNaN() && noise > 0.0) {
            // Maps level 0..8 onto 10..1 through FloatMath.mapRange and scales the result by 100.
            val noiseLevel = FloatMath.mapRange(noise.toFloat(), 0f, 8f, 10f, 1f) * 100
            noiseLevel
        } else {
            Float.NaN
        }
        // NaN never equals NaN, so a NaN time always gets past this check, cancels any pending
        // sound and schedules nothing.
        if (lastLevel == time) {
            return
        }
        lastLevel = time
        val pendingSound = pendingSound
        if (pendingSound != null) {
            checkNotNull(soundContext.ticker).cancel(pendingSound)
        }
        if (!time.isNaN()) {
            scheduleSound()
        }
    }
}
