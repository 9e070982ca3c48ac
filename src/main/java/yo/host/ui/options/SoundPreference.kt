/*
 * A preference row whose seek bar sets a sound volume and previews it with a one-shot rain sound.
 * Dragging the bar starts the preview, and every progress change pushes progress divided by 100
 * into the SoundManager. Releasing the bar pauses the sound and reports the volume to the change
 * listener. The progress is kept in savedProgress while no view is bound, so volume and setVolume
 * work before binding and survive rebinding to a new view.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.task.SoundManager
import app.task.SoundPool
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import views.ViewUtils
import yo.app.R

class SoundPreference : Preference {
    private var seekBar: SeekBar? = null
    /**
     * Progress held while no seek bar is bound; it is copied from the old bar on rebind and
     * restored into the new one.
     */
    private var savedProgress = 0

    /**
     * Created on first use; the seek bar sets this manager's volume, while rainSound gets its own
     * fixed 0.3 in startPreview.
     */
    private val soundManager by lazy { SoundManager("sound") }
    private val rainSound by lazy { SoundPool.createOneShot(soundManager, "yolib/rain_universal1.ogg") }


    // set once a preview has been started, so that stopPreview() only stops a started preview
    private var playbackRequested = false

    private var soundNameView: TextView? = null

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            rainSound.start()
            rainSound.setPaused(false)
            startPreview()
        }

        // The listener's boolean return is ignored, so it is notified of the new volume but cannot
        // reject it.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            rainSound.setPaused(true)
            onPreferenceChangeListener?.onPreferenceChange(this@SoundPreference, volume)
        }

        // Runs for programmatic changes too, since fromUser is not checked, so setVolume also
        // updates the manager.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applySeekBarVolume()
        }
    }

    private val soundEventListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            rainSound.setPaused(true)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    /**
     * Maps progress to a factor, e.g. 50 becomes 0.5; checkNotNull throws if no bar is bound, and
     * both callers (startPreview via setVolume, and the bar's listener) run only with a bound bar.
     */
    private fun applySeekBarVolume() {
        soundManager.setVolume(checkNotNull(seekBar).progress / 100f)
    }

    private fun startPreview() {
        playbackRequested = true

        applySeekBarVolume()

        // rain sound
        rainSound.setVolume(0.3f)
        rainSound.start()
        rainSound.setPaused(false)
    }

    fun stopPreview() {
        if (playbackRequested) {
            rainSound.setPaused(true)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val itemView = holder.itemView

        // detach old progress listener
        seekBar?.run {
            // The row may be rebound to a different view, so the old bar's progress is saved and
            // its listener removed so that bar no longer drives this preference.
            savedProgress = progress
            setOnSeekBarChangeListener(null)
        }

        // attach new progress listener
        seekBar = itemView.findViewById<SeekBar>(R.id.seekBar)!!.apply {
            progress = savedProgress
            setOnSeekBarChangeListener(seekBarListener)
            // Returning false leaves key events unhandled, so the bar's default key handling still
            // runs.
            setOnKeyListener { _, _, _ ->
                false
            }
        }

        soundNameView = itemView.findViewById<TextView>(R.id.soundName)!!.apply {
            text = title
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, reads colorAccent from the device-default day/night
                // theme, falling back to 0 when it is absent; the typed array is recycled after
                // the read.
                val colorAccent = this@SoundPreference.context.obtainStyledAttributes(
                    android.R.style.Theme_DeviceDefault_DayNight,
                    intArrayOf(android.R.attr.colorAccent)
                ).let { a -> a.getColor(0, 0).also { a.recycle() } }
                setTextColor(colorAccent)
            }
            // The name view ends hidden on every bind.
            ViewUtils.setVisible(this, false)
        }
    }

    fun setVolume(volume: Int) {
        setSavedVolume(volume)

        val seekBar = seekBar ?: return
        // An unchanged value returns here and no preview plays; e.g. setVolume(40) with the bar
        // already at 40 only updates savedProgress.
        if (seekBar.progress == volume) return

        // set progress
        seekBar.progress = volume

        // require player start
        startPreview()
    }

    /**
     * Stores the value without touching the bar or playing anything.
     */
    fun setSavedVolume(volume: Int) {
        if (savedProgress == volume) return
        savedProgress = volume
    }

    override fun onDetached() {
        super.onDetached()

        stopPreview()
    }

    /**
     * The bound bar's progress, otherwise the saved value.
     */
    val volume: Int get() = seekBar?.progress ?: savedProgress
}
