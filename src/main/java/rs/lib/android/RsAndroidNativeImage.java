/*
 * Singleton bridge that implements ImageProcessor purely with native methods, so all pixel work on
 * the passed byte and int arrays runs in the loaded native library and no state is kept on the
 * Java side.
 */
package rs.lib.android;

import app.common.ImageProcessor;

public final class RsAndroidNativeImage implements ImageProcessor {
    public static final RsAndroidNativeImage INSTANCE = new RsAndroidNativeImage();

    /**
     * Private constructor keeps INSTANCE the only object, so every caller shares one bridge.
     */
    private RsAndroidNativeImage() {
    }

    @Override
    public native void blend(byte[] dstU8, byte[] srcU8, int[] sizes, int alpha);

    @Override
    public native void copyChannel(byte[] srcU8, byte[] dstU8, int srcChannelIndex, int dstChannelIndex, int channelsToCopyNumber);

    @Override
    public native void gaussianBlur(byte[] pixelsU8, int[] sizes, int channelsNumber, int passesNumber);

    @Override
    public native boolean getBasicInfo(byte[] bufferU8, int[] outWidthHeight);

    @Override
    public native void invert(byte[] itemsU8);

    @Override
    public native byte[] loadFromMemory(byte[] bufferU8, int feature, int[] outWidthHeightFormat);

    @Override
    public native byte[] resize(byte[] srcU8, int[] srcWidthHeightFormat, int newWidth, int newHeight, int type, boolean stretch);

    @Override
    public native void setTransparentColor(byte[] rgbaU8, int reserved, long transparentARGB);
}
