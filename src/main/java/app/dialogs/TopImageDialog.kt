/*
 * Builds and shows a dialog with an image on top; its texts, button label, layout and image source
 * are set through properties and setters before show is called. show inflates the layout and fills
 * the optional views only when the layout has them. It loads the image from a bundled resource and
 * also, when pickLanguage finds a matching language, from the base URL plus a language file, using
 * the resource as placeholder. Tapping the button or the image calls confirm. A cancel or dismiss
 * runs the onCancel and onDismiss hooks unless dismissSilently has set the dismissing flag.
 * Subclasses react by overriding these open hooks.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.clock.nowMillis
import app.state.Devices
import app.locale.Localizer
import app.util.IntFormat
import com.squareup.picasso.Picasso
import yo.app.R

/**
 * Shows a dialog with an image on top, a title, optional caption, description and summary, and a confirm button.
 */
open class TopImageDialog(private val context: Context) {
    /**
     * Changed through setLayoutRes. The layout must contain title, button and image views, because
     * these are looked up with requireViewById; caption, description and summary may be left out.
     */
    private var layoutResId: Int = R.layout.top_image_dialog_layout
    var confirmed = false
        private set
    /**
     * Set by dismissSilently and never cleared, so once set, the onCancel and onDismiss hooks stay
     * suppressed for this instance.
     */
    private var dismissing = false

    var imageResId = 0
    private var imageBaseUrl: String? = null
    private var languages: String? = null
    /**
     * Stays 0 until show runs; isSeen and isDismissAllowed both read it.
     */
    private var shownTime = 0L

    var caption: CharSequence? = null
    var description: CharSequence? = null
    /**
     * The setter gets a different JVM name because the setSummary function below would otherwise
     * clash with the property's generated setter.
     */
    @set:JvmName("assignSummary")
    var summary: CharSequence? = null
    @set:JvmName("assignTitle") // NewFeatureDialog.setTitle is the Kotlin callers' setter
    var title: CharSequence? = null
    var buttonText: String = "OK"
    private var dialog: Dialog? = null
    val isDismissAllowed: Boolean
        get() {
            // True once more than 2000 ms have passed since show; before show, shownTime is 0, so
            // this is already true.
            return nowMillis() - shownTime > 2000
        }

    /**
     * True once the dialog has been shown.
     */
    val isSeen: Boolean
        get() = shownTime != 0L

    val isConfirmed: Boolean
        get() = confirmed

    fun setSummary(value: CharSequence?) {
        summary = value
    }

    /**
     * The image from the server: baseUrl + "/" + language + ".jpg", for the given languages.
     */
    fun setImage(baseUrl: String?, languages: String?) {
        setImageSource(baseUrl, languages)
    }

    fun setImageRes(imageRes: Int) {
        this.imageResId = imageRes
    }

    fun setLayoutRes(layoutRes: Int) {
        this.layoutResId = layoutRes
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
        val layout = LayoutInflater.from(context).inflate(layoutResId, null)
        val captionView = layout.findViewById<View>(R.id.caption) as TextView?
        if (captionView != null) {
            val hasBody = description != null
            // Caption visibility follows description, not caption: with no description, the
            // caption is hidden even when it is set.
            captionView.setVisibility(if (hasBody) View.VISIBLE else View.GONE)
            captionView.text = caption
        }
        (layout.requireViewById<View>(R.id.title) as TextView).setText(title)
        val descriptionView = layout.findViewById<View>(R.id.description) as TextView?
        if (descriptionView != null) {
            descriptionView.setText(description)
            val hasBody = description != null
            descriptionView.setVisibility(if (hasBody) View.VISIBLE else View.GONE)
        }
        val summaryView = layout.findViewById<View>(R.id.summary) as TextView?
        if (summaryView != null) {
            summaryView.setText(summary)
            val hasBody = summary != null
            summaryView.setVisibility(if (hasBody) View.VISIBLE else View.GONE)
        }
        builder.setView(layout)
        builder.setCancelable(true)
        val dialog = builder.create()
        val button = (layout.requireViewById<View>(R.id.button) as Button).apply {
            text = buttonText
            setOnClickListener { view: View? ->
                confirm()
                dialog.dismiss()
            }
        }
        val image = layout.requireViewById<View>(R.id.image) as ImageView
        // An id of 0 means no bundled image, and the view keeps what the layout gives it.
        if (imageResId != 0) {
            val drawable = ResourcesCompat.getDrawable(context.resources, imageResId, null)
            image.setImageDrawable(drawable)
        }
        val language = pickLanguage()
        if (language != null) {
            // For example, base B and language de give B/de.jpg. Picasso fits the image to the
            // view and shows the resource image until the download loads.
            val imageUrl = imageBaseUrl + "/" + language + ".jpg"
            val rc = Picasso.get().load(imageUrl).fit()
            if (imageResId != 0) {
                rc.placeholder(imageResId)
            }
            rc.into(image)
        }
        val portrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The image is hidden only on tablets in landscape orientation.
        image.setVisibility(if (portrait || !Devices.info.isTablet) View.VISIBLE else View.GONE)
        image.setOnClickListener { view: View? ->
            confirm()
            dialog.dismiss()
        }
        // Dialog.cancel runs the cancel listener and then the dismiss listener, so one cancel
        // triggers both onCancel and onDismiss.
        dialog.setOnCancelListener { _: DialogInterface? ->
            if (!dismissing) {
                onCancel()
            }
        }
        dialog.setOnDismissListener { dialogInterface: DialogInterface? ->
            if (!dismissing) {
                onDismissed()
            }
        }
        this.dialog = dialog
        // Stamped just before showing, so isDismissAllowed counts from this moment.
        shownTime = nowMillis()
        dialog.show()
    }

    private fun pickLanguage(): String? {
        val language = Localizer.toLanguageCode(checkNotNull(Localizer.currentLocale()))
        // Ukrainian locales are served the ru image.
        var code: String? = if (language == "uk") "ru" else language
        if (languages != null) {
            // Example: with languages "en,ru,de", a uk locale gives ru and a fr locale falls back
            // to en. With "ru,de" and a fr locale, the result is null and no remote image loads.
            val codes = languages!!.split(",".toRegex()).toTypedArray()
            if (!IntFormat.contains(codes, code)) code = null
            if (code == null) {
                if (IntFormat.contains(codes, "en")) {
                    code = "en"
                }
            }
        } else {
            code = null
        }
        return code
    }

    open fun onConfirm() {
        return
    }

    protected open fun onCancel() {
        return
    }

    private fun confirm() {
        // Set before the hook runs, so an onConfirm override already sees isConfirmed as true.
        confirmed = true
        onConfirm()
    }

    protected open fun onDismiss() {
        return
    }

    fun dismissSilently() {
        dismissing = true
        dismissDialog()
    }

    fun dismissDialog() {
        if (dialog != null) {
            // Clears the show listener, then cancels the dialog only if it is showing; before show
            // this does nothing.
            dialog!!.setOnShowListener(null)
            if (dialog!!.isShowing()) {
                dialog!!.cancel()
            }
        }
    }

    private fun onDismissed() {
        onDismiss()
    }

    fun setImageSource(baseUrl: String?, languages: String?) {
        this.imageBaseUrl = baseUrl
        this.languages = languages
    }
}
