/*
 * Shows the loading layout as its whole content and keeps back navigation off while it is on
 * screen.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseFragment
import yo.app.R

class LocationPermissionFragment : BaseFragment() {
    init {
        setLogTag("LoadingFragment")
    }

    override val isBackEnabled: Boolean
        get(){
            return false
        }

    /**
     * The content is only the inflated loading layout, with no buttons or listeners attached.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.loading_fragment, container, false)
    }
}
