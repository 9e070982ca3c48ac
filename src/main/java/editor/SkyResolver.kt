/*
 * Returns the EditorTool whose code matches; throws IllegalStateException when none does.
 */
package editor

object SkyResolver {
    fun findById(id: String): editor.EditorTool =
        checkNotNull(editor.EditorTool.values().firstOrNull { it.code == id })
}
