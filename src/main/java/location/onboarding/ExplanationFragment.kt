/*
 * Builds the onboarding screen that explains why location access is needed, fills its texts
 * through Localizer and sends the Next button to the onboarding controller that MainActivity
 * holds. The top image is shown or hidden by orientation and device type, once when the view is
 * created and again on each configuration change.
 */
package location.onboarding

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.BaseFragment
import app.state.Devices
import app.locale.Localizer
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class ExplanationFragment : BaseFragment() {
    init {
        logTag = "ExplanationFragment"
    }

    @SuppressLint("SetTextI18n")
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)!!
        button.text = Localizer.get("Next")
        // The fragment must be hosted by MainActivity with a non-null onboarding controller, or
        // view creation throws here.
        val controller = (activity as MainActivity).onboardingController ?: error("Required value was null.")
        button.setOnClickListener {
            // Repeated taps do no harm, because the controller ignores Next while a permission
            // request is pending.
            controller.onExplanationNext()
        }
        val topText = view.findViewById<TextView>(R.id.top_text)!!
        topText.text = Localizer.get("Allow YoWindow to access your location")
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomText.text = Localizer.get("Get accurate weather forecast right for your location.")
        val backgroundInfoView = view.findViewById<TextView>(R.id.background_info)!!
        // The background-access paragraph is visible only below Android R; from R upward it is
        // GONE, though its text is still set.
        backgroundInfoView.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) View.GONE else View.VISIBLE
        var text = Localizer.get("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // The ad sentence is added, after one space, only for the free license.
        if (YoModel.licenseManager.isFree) {
            text += " " + Localizer.get("This data is also used to support ads.")
        }
        backgroundInfoView.text = text
        updateImageVisibility(view)
        return view
    }

    /**
     * On compact devices hide the image when not in portrait orientation
     */
    private fun updateImageVisibility(view: View) {
        // Every orientation other than portrait counts as landscape here, including undefined.
        val landscape = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT;
        val imageView = view.findViewById<ImageView>(R.id.image)!!
        // The image is hidden only when the device is both not in portrait and a phone; a tablet
        // in landscape or any device in portrait keeps it.
        imageView.visibility = if (!landscape || !Devices.isPhone)View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val view = requireView()
        updateImageVisibility(view)
    }

    override val isBackEnabled: Boolean
        get() = false
}
