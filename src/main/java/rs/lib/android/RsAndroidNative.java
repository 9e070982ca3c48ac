/*
 * Singleton entry point to native code: it exposes the shared image and Spine bridge singletons
 * through NativeBridges and declares GL buffer uploads and a texture-load callback implemented
 * natively.
 */
package rs.lib.android;

import app.common.Log2;
import app.common.NativeBridges;

public final class RsAndroidNative implements NativeBridges {
    public static final RsAndroidNative INSTANCE = new RsAndroidNative();

    private static final RsAndroidNativeImage image = RsAndroidNativeImage.INSTANCE;
    private static final RsAndroidNativeSpine spine = RsAndroidNativeSpine.INSTANCE;

    @Override
    public RsAndroidNativeImage getImageApi() {
        return image;
    }

    @Override
    public RsAndroidNativeSpine getSpineApi() {
        return spine;
    }

    private RsAndroidNative() {
    }

    /**
     * Must succeed before any native method here is called, or those calls throw
     * UnsatisfiedLinkError; a missing library is logged and reported as false instead of
     * propagating.
     */
    public final boolean loadLibrary() {
        try {
            System.loadLibrary("rslibMp");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log2.INSTANCE.error("rslibMp: " + e.getMessage());
            return false;
        }
    }

    public final native void glBufferDataF(int target, long size, float[] data, int usage);

    public final native void glBufferDataS(int target, long size, short[] data, int usage);

    public native void onTextureLoad(int textureId, int width, int height, int type);
}
