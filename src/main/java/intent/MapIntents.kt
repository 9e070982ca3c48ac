package intent

import android.content.Intent
import android.os.Bundle
import app.common.AppContext
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

object MapIntents {
    /**
     * Opens the forecast provider settings: of the location named in the extras
     * ("extra_location_id"), or the global ones without extras.
     */
    @JvmStatic
    fun build(extras: Bundle?): Intent {
        val intent = Intent(AppContext.getContext(), ForecastWeatherSettingsActivity::class.java)
        if (extras != null) intent.putExtras(extras)
        return intent
    }
}
