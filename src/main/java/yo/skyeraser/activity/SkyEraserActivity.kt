package yo.skyeraser.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import yo.app.R
import yo.lib.android.view.ProgressView

/**
 * The photo editor's host. It is opened with ACTION_OPEN_NEW_PHOTO and a photo's uri (and
 * "param_remove_source") to make a new landscape from the photo. The editor's steps (the
 * app/landscape2 fragments) show one at a time in its fragment container, over a shared progress
 * view. The result carries the landscape's id as data and "param_landscape_updated".
 */
class SkyEraserActivity : AppCompatActivity() {
    /** Whether the editor step reports its use. */
    @JvmField
    var trackEditor = false

    // The steps' names for the same flag.
    var analyticsEnabled: Boolean
        get() = trackEditor
        set(value) {
            trackEditor = value
        }
    var trackEvents: Boolean
        get() = trackEditor
        set(value) {
            trackEditor = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
    }

    fun getProgressView(): ProgressView = findViewById(R.id.main_progress)!!

    /** The editor step shown now, null before the first. */
    fun getTopFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)
}
