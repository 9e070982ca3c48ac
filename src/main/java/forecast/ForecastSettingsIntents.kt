package forecast

import android.content.Intent
import app.common.AppContext
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * Intents that open the forecast provider settings.
 */
object ForecastSettingsIntents {
    /** The settings of the location's own forecast provider, or the global ones for null. */
    fun create(locationId: String?): Intent {
        val intent = Intent(AppContext.context, ForecastWeatherSettingsActivity::class.java)
        if (locationId != null) intent.putExtra("extra_location_id", locationId)
        return intent
    }
}
