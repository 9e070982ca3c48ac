/*
 * When invoked, switches the automatic water-in-photo-landscapes option in GeneralOptions off if
 * it is on and the captured flag says high graphics are unsupported; otherwise it changes nothing.
 */
package yo.lib.mp.model.options

internal class GeneralOptionsGlAutoDetectShowWaterOnPhotoLandscapesClosure (
    private val isSupportingHighGraphics: Boolean) : () -> Unit {

    override fun invoke() {
        updateWaterSetting()
    }

    private fun updateWaterSetting() {
        val options = GeneralOptions
        if (options.toShowWaterInPhotoLandscapesAuto && !isSupportingHighGraphics) {
            options.toShowWaterInPhotoLandscapesAuto = false
        }
    }
}
