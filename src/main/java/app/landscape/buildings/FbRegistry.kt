package app.landscape.buildings

import dragonBones.objects.fb.FbArmature
import app.dragonbones.adapter.ArmatureAdapter
import app.dragonbones.core.FbDisplayObject
import java.nio.ByteBuffer

/**
 * The readers of FlatBuffers files by root type name: each makes the object of one file's bytes.
 */
object FbRegistry {
    fun interface Factory {
        fun create(bb: ByteBuffer): FbDisplayObject
    }

    val factories = HashMap<String, Factory>()

    init {
        factories["FbTextureAtlas"] = Factory { bb -> FbDisplayObject(FbTextureAtlas.getRootAsFbTextureAtlas(bb)) }
        factories["FbArmature"] = Factory { bb -> ArmatureAdapter(FbArmature.getRootAsFbArmature(bb)) }
        factories["FbDisplayObject"] = Factory { bb -> FbDisplayObject(MpFbDisplayObject.getRootAsFbDisplayObject(bb)) }
    }
}
