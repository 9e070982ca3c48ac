/*
 * Builds a yes/no screen that shows the location found from the IP address and sends the answer to
 * the activity's onboarding controller. The view is inflated, its buttons and texts are filled in,
 * and back navigation stays off so the user must answer.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.activity.BaseFragment
import app.locale.Localizer
import yo.activity.MainActivity
import yo.app.R

class ConfirmationFragment : BaseFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val activity = getActivity() as MainActivity
        // Fails with IllegalStateException when the activity has no onboarding controller, so this
        // screen must only be shown during onboarding.
        val controller = checkNotNull(activity.onboardingController)
        val rightButton = view.findViewById<Button>(R.id.right_button)!!
        rightButton.setActivated(true)
        rightButton.setText(Localizer.translate("Yes"))
        rightButton.setOnClickListener { controller.onConfirmationYes() }
        val leftButton = view.findViewById<Button>(R.id.left_button)!!
        leftButton.setText(Localizer.translate("No"))
        leftButton.setOnClickListener { controller.onConfirmationNo() }
        val topText = view.findViewById<TextView>(R.id.top_text)!!
        // A missing IP location is a hard failure here, not an empty title.
        val info = controller.getIpLocation() ?: throw NullPointerException("ipLocationInfo is null")
        // Prefers the resolved city entry's title and falls back to the IP location's own title
        // when no city resolves.
        topText.setText((info.resolveCityInfo() ?: info).formatTitle())
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomText.setText(Localizer.translate("Is this your location?"))
        return view
    }

    override val isBackEnabled: Boolean
        get(){
            return false
        }
}
