/*
 * Hosts a LocationPropertiesFragment in the location_properties container, using YoModel async
 * access. The fragment gets the launching intent's extras as its arguments, so whatever the caller
 * put in the intent reaches it.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import yo.app.R
import app.activity.BaseHostActivity
import app.location.LocationPropertiesFragment
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity: BaseHostActivity<LocationPropertiesFragment>(
    YoModel.buildAsyncAccess(),
    R.id.location_properties,
) {

    override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_properties_activity)
    }

    companion object
}
