package app.dragonbones.core

/**
 * An object read from FlatBuffers data; data is the FlatBuffers table it reads from.
 */
open class FbDisplayObject(val data: Any)
