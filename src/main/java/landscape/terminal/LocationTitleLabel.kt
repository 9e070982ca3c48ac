/*
 * Shows the location title as a text field in the landscape container. doAttach builds the field
 * from the stage's medium font style, scales it by vectorScale over the stage dpiScale, adds it
 * and positions it. Later context changes reposition it only when everything or the location
 * changed; otherwise they only refresh light, and only when light changed.
 */
package landscape.terminal

import font.TextField
import font.FontStyleFactory
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class LocationTitleLabel : LandscapePart() {
    private lateinit var titleLabel: TextField

    private fun update() {
        if (!isAttached) return
        val locationTitle = getContext().getLocation().requireInfo().formatTitle()
        val vectorScale = this.vectorScale
        titleLabel.setText(locationTitle)
        // Centers the scaled label on x = 403 * vectorScale and puts its bottom edge at y = 70 *
        // vectorScale; e.g. vectorScale 2 and scaled width 100 give x = 806 - 50 = 756.
        titleLabel.x = vectorScale * 403.0f - (titleLabel.width * titleLabel.scaleX / 2.0f)
        titleLabel.y = 70.0f * vectorScale - (titleLabel.height * titleLabel.scaleY)
        updateLight()
    }

    override fun doAttach() {
        val stage = getContext().stage ?: throw IllegalStateException("Required value was null.")
        titleLabel = FontStyleFactory.create(checkNotNull(stage.uiManager.skinStyles).mediumFontStyle)
        titleLabel.name = "label_mc"

        // Calculate scale
        val vectorScale = this.vectorScale
        val stageVectorScale = stage.uiManager.dpiScale
        // Example: vectorScale 2 on a stage with vectorScale 1 gives a font scale of 2.
        val fontScale = vectorScale / stageVectorScale

        titleLabel.setTextColor(2)
        titleLabel.setScaleX(fontScale)
        titleLabel.setScaleY(fontScale)

        getContainer().addChild(titleLabel)
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!delta.all) {
            val dayDelta = delta.momentDelta
            if (dayDelta?.location == null) {
                if (delta.light) {
                    updateLight()
                }
                return
            }
        }
        update()
    }

    private fun updateLight() {
    }

    override fun doDispose() {
    }
}
