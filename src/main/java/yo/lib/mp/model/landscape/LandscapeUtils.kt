/*
 * Picks the next unused name for a landscape authored by the user, and chooses the folder those
 * landscapes are stored in based on the device.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.file.FilePath
import yo.lib.mp.model.Disk
import yo.lib.mp.model.options.GeneralSettings
import app.state.Devices

object LandscapeUtils {
    fun findLandscapeName(existenceCheck: (String) -> kotlin.Boolean): FindLandscapeNameResult? {
        var number = GeneralSettings.savedAuthorLandscapeCounter
        // The counter is increased before each try, so a saved counter of 5 tries "p6", then "p7"
        // while existenceCheck reports a taken name; it returns null once the counter reaches
        // Long.MAX_VALUE.
        do {
            number++
            if (number == Long.MAX_VALUE) return null
            val name = "p$number"
            if (existenceCheck(name)) continue
            return FindLandscapeNameResult(name, number)
        } while (true)
    }

    val authoredLandscapesDir: FilePath get() {
        val devices = Devices.instance
        // Picks storage dir 1 only when both checks pass and the SDK is below 29; otherwise it
        // picks 6.
        return if (devices.alwaysTrue() && devices.getSdkVersion() < 29) {
            val path = Disk.getStorageDirPath(1)
            FilePath(path)
        } else {
            val path = Disk.getStorageDirPath(6)
            FilePath(path)
        }
    }

    data class FindLandscapeNameResult(
        val name: String,
        val counter: Long
    )
}
