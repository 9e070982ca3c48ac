/*
 * Plays an endless loop of randomized outdoor sounds, mostly bird tweets with an occasional farm
 * animal, through the SoundManager task queue. onStart records the start time and calls
 * chooseSound. chooseSound picks a clip, gain and variant, then queues an AnimalSoundTask with a
 * delay of 0 to 2 s. When that task runs, it plays the clip through playSoundClip and calls
 * chooseSound again, so each sound schedules the next one. pendingTask holds the queued task so
 * onStop can remove it, and a cancelled run ends the loop.
 */
package app.animals

import app.clock.nowMillis
import app.random.RandomUtil
import random.RandomSource
import app.sound.DelayedTask
import app.task.SoundManager
import app.util.IntFormat

internal class AnimalSoundPlayer(soundManager: SoundManager) : SoundPlayerBase(soundManager) {

    /**
     * The one task waiting in the manager; it is cleared when the task runs and removed by onStop.
     */
    private var pendingTask: DelayedTask? = null

    private var lastSoundTime = 0L
    /**
     * Fade-in multiplier used by playSoundClip; it rises from 0 to 1 over the first 15 s after
     * onStart.
     */
    private var volumeFactor = 0f

    override fun onStart() {
        lastSoundTime = nowMillis()
        chooseSound()
    }

    override fun onStop() {
        pendingTask?.let {
            soundManager.removeTask(it)
        }
    }

    private fun chooseSound() {
        val random = Math.random()
        // Wait before the next clip plays, from 0 up to 2000 ms.
        val delay = (2000 * random).toLong()
        val elapsedTimeMs = nowMillis() - lastSoundTime
        // Within 15 s of onStart, while enabled, the player is fading in: volume scales with
        // elapsed time (7500 ms gives 0.5) and animal sounds are skipped.
        val firstMode = isEnabled && elapsedTimeMs <= 15000
        var animal = false
        var soundId = 1
        var variant = 0
        var gain = 1f
        var animalSound: String? = null

        if (firstMode) {
            if (isEnabled) {
                volumeFactor = (elapsedTimeMs / 15000f)
            }
        } else {
            volumeFactor = 1f
            // 5% of rounds after the fade-in pick an animal; by the cumulative thresholds below,
            // these split into 5% horse, 15% moo, 70% rooster and 10% goat.
            if (Math.random() < 0.05) {
                animal = true
                val animalId = Math.random()
                if (animalId < 0.05) {
                    animalSound = "horse_neigh-" + IntFormat.format(RandomUtil.randomInt(1, HORSE_COUNT))
                } else if (animalId < 0.2) {
                    animalSound = "moo-" + IntFormat.format(RandomUtil.randomInt(1, MOO_COUNT))
                } else if (animalId < 0.9) {
                    animalSound = "rooster-" + IntFormat.format(RandomUtil.randomInt(1, ROOSTER_COUNT))
                } else {
                    animalSound = "goat"
                }
            }
        }

        if (!animal) {
            // During the fade-in, 10% of tweets use id 15 (70% of those) or id 5 (30%); otherwise
            // the id comes from SOUND_IDS, which leaves out 5 and 15.
            if (firstMode && Math.random() < 0.1) {
                soundId = if (Math.random() < 0.7) 15 else 5
            } else {
                soundId = SOUND_IDS[RandomUtil.randomInt(0, SOUND_IDS.size - 1)]
            }
            animalSound = "multi_tweet-" + IntFormat.format(soundId)
            val vol = 0.1f
            gain = vol
            // Id 5 keeps variant 0. For other ids, a roll under 0.3 picks randomInt(2, 5) - 1, and
            // a roll under 0.02 then overrides it with randomInt(5, 8) - 1.
            if (soundId != 5) {
                val random1 = RandomSource.random.nextDouble()
                if (random1 < 0.3f) variant = RandomUtil.randomInt(2, 5) - 1
                if (random1 < 0.02f) variant = RandomUtil.randomInt(5, 8) - 1
            }
        }
        // Animal clips keep a gain of 1, while tweets use 0.1.
        val task = AnimalSoundTask(delay, this, animalSound, gain, variant)
        soundManager.addTask(task)
        pendingTask = task
    }

    private fun playSoundClip(sound: String?, loudness: Float, variant: Int) {
        val path = "yolib/" +sound
        val randomPan = RandomUtil.randomBetween(-1f, 1f)
        val intensity = 0.1f + 0.5f * Math.random().toFloat()

        val globalVolume = soundManager.getVolume()

        // Product of all the factors. Example: intensity 0.35, global and player volume 1, tweet
        // loudness 0.1 and a full fade of 1 give 0.035.
        val volume = (intensity * globalVolume * volume * loudness * volumeFactor).toFloat()
        // Throws if no channel is available when the clip plays.
        val soundChannel = checkNotNull(channel())
        soundChannel.playSound(path, volume, randomPan, variant)
    }

    class AnimalSoundTask(duration: Long, private val player: AnimalSoundPlayer, private val sound: String?, private val volume: Float, private val variant: Int) : DelayedTask(duration) {
        override fun run(cancelled: Boolean) {
            // Cleared first, so a later onStop does not remove a task that has already fired; a
            // cancelled run returns without scheduling another sound.
            player.pendingTask = null
            if (cancelled) return
            player.playSoundClip(sound, volume, variant)
            player.chooseSound()
        }
    }

    companion object {

        private const val HORSE_COUNT = 2
        private const val MOO_COUNT = 4
        private const val ROOSTER_COUNT = 3

        private val SOUND_IDS = intArrayOf(
            1,
            2,
            3,
            4,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14
        )
    }
}
