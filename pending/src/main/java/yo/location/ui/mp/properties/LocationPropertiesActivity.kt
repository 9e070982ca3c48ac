package yo.location.ui.mp.properties

import android.os.Bundle
import appui.HostIds
import appui.HostLayouts
import app.activity.BaseHostActivity
import app.location.LocationPropertiesFragment
import yo.lib.mp.model.YoModel

/**
 * Hosts LocationPropertiesFragment behind async model access.
 */
class LocationPropertiesActivity: BaseHostActivity<LocationPropertiesFragment>(
    YoModel.buildAsyncAccess(),
    HostIds.locationProperties,
) {

    override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The launching intent's extras become the fragment arguments unchanged, so the fragment
        // reads the caller's keys.
        fragment.arguments = intent.extras
        return fragment
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(HostLayouts.locationProperties)
    }

    companion object
}
