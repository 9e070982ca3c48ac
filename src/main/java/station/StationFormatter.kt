package station

import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

object StationFormatter {
    /** A station as its settings rows show it: its short id (when it differs) and its name. */
    @JvmStatic
    fun format(stationInfo: StationInfo): String = StationsInfoSummaryUtil.buildStationSummary(stationInfo)
}
