/*
 * Adapts a native display to Display, reading the native object afresh on every property access.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbDisplay

/**
 * A null native transform gives a null transform here.
 */
class DisplayAdapter(private val nativeDisplay: FbDisplay) : Display(nativeDisplay) {
    override val transform: Transform?
        get() {
            val transform = nativeDisplay.transform
            // Each non-null read builds a new TransformAdapter.
            return if (transform != null) TransformAdapter(transform) else null
        }
    override val name: String?
        get() = nativeDisplay.name
    override val type: String?
        get() = nativeDisplay.type

}
