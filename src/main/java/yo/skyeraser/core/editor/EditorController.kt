package yo.skyeraser.core.editor

import android.graphics.Matrix

/**
 * The editor that a touch move is applied to: it clamps a proposed translation step, giving the
 * step to apply, or null when the move is refused.
 */
interface EditorController {
    fun limitTranslation(matrix: Matrix): Matrix?
}
