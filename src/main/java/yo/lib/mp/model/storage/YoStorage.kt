/*
 * Holds the landscape storage handle; SAF is reported available only on Android SDK 29 or above.
 */
package yo.lib.mp.model.storage

import app.state.Devices

object YoStorage {
	@JvmStatic
	lateinit var landscapeStorage: LandscapeStorageAccess

	@JvmStatic
	val isSafAvailable: Boolean
		get() {
            return Devices.isAndroid() && Devices.getSdkVersion() >= 29
        }
}
