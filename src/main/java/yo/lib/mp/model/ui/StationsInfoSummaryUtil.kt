/*
 * Builds a one-line station label from a translated "Weather station" prefix, an optional simple
 * id, then the name.
 */
package yo.lib.mp.model.ui

import app.locale.Localizer
import yo.lib.mp.model.location.StationInfo

object StationsInfoSummaryUtil {
	fun buildStationSummary(stationInfo: StationInfo): String {
		val builder = StringBuilder()
		builder.append(stationInfo.name)
		val simpleId = stationInfo.simpleId
		// The id is shown only when set and different from the name, e.g. "X1" and "Park" give "X1
		// Park" after the prefix.
		if (simpleId != null && stationInfo.name != simpleId) {
			builder.insert(0, "$simpleId ")
		}
		builder.insert(0, "${Localizer.translate("Weather station")}: ")
		return builder.toString()
	}
}
