package yo.radar

import android.os.Bundle
import app.activity.BaseHostActivity
import app.radar.fragment.RadarFragment
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Hosts RadarFragment behind async model access. The launching intent's extras
 * (RadarFragment.createArgs) are the fragment's arguments.
 */
class RadarActivity : BaseHostActivity<RadarFragment>(
    YoModel.buildAsyncAccess(),
    R.id.radar_root,
) {
    override fun createFragment(savedInstanceState: Bundle?): RadarFragment {
        val fragment = RadarFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.radar_activity)
    }
}
