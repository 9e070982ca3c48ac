package stations

import yo.lib.mp.model.location.StationInfo

/**
 * A weather station's label for the provider lines: its name without the provider's id prefixes,
 * or its id when it has no name.
 */
object StationFormatter {
    @JvmStatic
    fun format(info: StationInfo): String {
        val name = info.name
        if (!name.isNullOrBlank()) return StationInfo.simplifyName(name)
        val id = info.id ?: return ""
        return StationInfo.simplifyId(id)
    }
}
