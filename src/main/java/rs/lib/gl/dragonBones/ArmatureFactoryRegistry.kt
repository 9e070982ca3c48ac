/*
 * Holds parsed skeleton data by name and builds one ArmatureFactory per name on demand, bound to
 * the current sprite tree. Factories stay cached until setSpriteTree or dispose drops them, so
 * after a new sprite tree is set, getOrCreateFactory builds fresh factories.
 */
package rs.lib.gl.dragonBones

import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData

import rs.lib.mp.pixi.SpriteTree

class ArmatureFactoryRegistry(private var spriteTree: SpriteTree?) {
    private var skeletonDataMap = HashMap<String, DragonBonesData>()
    private val factories = HashMap<String, ArmatureFactory>()

    private fun disposeFactories() {
        for ((_, value) in factories) {
            value.dispose(false)
        }
        factories.clear()
    }

    fun addSkeletonData(name: String, skeletonData: DragonBonesData) {
        skeletonDataMap[name] = skeletonData
    }

    fun dispose() {
        disposeFactories()
        for ((_, value) in skeletonDataMap) {
            value.dispose()
        }
    }

    fun getOrCreateFactory(name: String): ArmatureFactory {
        var factory = factories[name]
        if (factory == null) {
            factory = ArmatureFactory()
            // Throws if no sprite tree is set or no skeleton data was added under this name.
            factory.setSpriteTree(checkNotNull(spriteTree))
            factory.skeletonName = name
            factory.setSkeletonData(checkNotNull(skeletonDataMap[name]))

            factories[name] = factory
        }
        return factory
    }

    fun setSpriteTree(spriteTree: SpriteTree?) {
        // Existing factories were built against the old tree, so they are disposed before the tree
        // is replaced.
        disposeFactories()
        this.spriteTree = spriteTree
    }
}
