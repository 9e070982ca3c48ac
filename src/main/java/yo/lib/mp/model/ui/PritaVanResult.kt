/*
 * Mutable record of an outcome: flags, ids, a name and a result code meant to hold one of the
 * companion constants 10 to 14.
 */
package yo.lib.mp.model.ui

class PritaVanResult {
	@JvmField
	var resultCode: Int = 0
	@JvmField
	var isLandscapeUnlocked = false
	@JvmField
	var isLandscapeModified = false
	@JvmField
	var isLandscapeCreated = false
	@JvmField
	var selectedLandscapeId: String? = null
	@JvmField
	var landscapeName: String? = null
	@JvmField
	var isInvalidated = false
	@JvmField
	var surpriseId: String? = null

	@JvmField
	var selectToGeoLocation: Boolean = false

	@JvmField
	var isGalleryAndCameraButtonsDiscovery: Boolean = false

	companion object {
		const val RESULT_CODE_OK: Int = 10
		const val RESULT_CODE_CANCEL: Int = 11
		const val RESULT_CODE_DELETED: Int = 12
		const val RESULT_CODE_EDITED: Int = 13
		const val RESULT_CODE_SURPRISE: Int = 14
	}
}
