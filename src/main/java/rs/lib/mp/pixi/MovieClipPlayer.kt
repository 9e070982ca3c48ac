/*
 * Steps a MovieClip one frame at a time on its own timer, not the clip's own playback, between a
 * start and an end frame, forwards or backwards, and optionally looping. The constructor stops the
 * clip and connects tick to the timer, setPlaying starts or stops the timer, and each tick moves
 * one frame and may call listener. The player counts frames from 1 and converts to the clip's
 * 0-based index on every gotoFrame.
 */
package rs.lib.mp.pixi

import app.common.Log2
import rs.lib.mp.event.Event
import app.sound.DelayTimer

class MovieClipPlayer {
    private var customName: String? = null
    /**
     * Constructed with 33, the same delay that setFps(30) produces.
     */
    private val ticker = DelayTimer(33)
    private var stopOnEnd = false
    lateinit var clip: MovieClip
        private set
    private var forward = true


    val name: String
        get() = customName ?: clip.name

    @JvmField
    var listener: FrameListener? = null

    private var loop = false
    private var endFrame = -1

    private var startFrame = 1


    constructor(clip: MovieClip) {
        this.clip = clip
        // Defaults to the whole clip; endFrame is inclusive, so the last clip index shown is
        // endFrame - 1.
        endFrame = clip.getFrameCount()
        clip.stop()
        ticker.onTick.add(this::tick)
    }

    fun isForward(): Boolean {
        return this.forward
    }

    /**
     * Worked case: startFrame 1, endFrame 10, forward, clip at index 8. Frame 9 becomes 10, index
     * 9 is shown and the listener fires. The next tick starts at 10, so looping jumps to frame 2,
     * skipping startFrame itself; without looping the timer stops and the listener fires again.
     */
    private fun tick(e: Event) {
        if (clip.parent == null) {
            Log2.warning("MovieClipPlayer.tick(), mc is not added to parent, name=" + clip.name + ", uin=" + ticker.hashCode())
        }
        // frames are counted from 1 here, the clip counts from 0
        var frame = clip.frameIndex + 1
        var finished = false
        if (forward) {
            if (frame == endFrame) {
                if (loop) {
                    frame = startFrame + 1
                } else {
                    ticker.stop()
                    if (stopOnEnd) frame = startFrame
                }
                finished = true
            } else {
                frame++
                finished = frame == endFrame
            }
        } else {
            if (frame == startFrame) {
                if (loop) {
                    frame = endFrame - 1
                } else {
                    ticker.stop()
                    if (stopOnEnd) frame = endFrame
                }
                finished = true
            } else {
                frame--
                finished = frame == startFrame
            }
        }
        // Catches a clip that sits past endFrame, for example after setEndFrame lowered the end
        // below the current frame.
        val N = endFrame
        if (frame > N) {
            Log2.warning("frame > myEndFrame, fixed")
            frame = N
        }
        clip.gotoFrame(frame - 1)
        if (finished) {
            notifyListener()
        }
    }

    fun dispose() {
        // The player owns the clip and disposes it here.
        ticker.onTick.remove(this::tick)
        ticker.stop()
        if (!clip.isDisposed()) {
            clip.dispose()
        }
    }

    fun setEndFrame(endFrame: Int) {
        // Passing -1 restores the full clip length.
        this.endFrame = if (endFrame == -1) clip.getFrameCount() else endFrame
    }

    fun setStartFrame(startFrame: Int) {
        // Also moves the clip to the new start at once.
        this.startFrame = if (startFrame == -1) 1 else startFrame
        clip.gotoFrame(this.startFrame - 1)
    }

    fun seekToEnd() {
        clip.gotoFrame(endFrame - 1)
    }

    fun seekToStart() {
        clip.gotoFrame(startFrame - 1)
    }

    private fun notifyListener() {
        listener?.onComplete(this)
    }

    fun setForward(forward: Boolean) {
        this.forward = forward
    }

    fun setFps(fps: Int) {
        // The delay is in whole milliseconds, truncated, so 60 fps gives 16.
        ticker.setDelay((1000.0f / fps).toLong())
    }

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun setPlaying(playing: Boolean) {
        if (playing) ticker.start() else ticker.stop()
    }

    public interface FrameListener {
        fun onComplete(player: MovieClipPlayer)
    }
}
