package app.common

/**
 * The platform's own services that the shared code calls: the image codec of the native library.
 */
class PlatformServices(private val natives: NativeBridges) {
    val imageCodec: ImageProcessor
        get() = natives.imageApi

    companion object {
        @JvmStatic
        val instance: PlatformServices by lazy { PlatformServices(AndroidNativeHolder.getAndroidNative()) }
    }
}
