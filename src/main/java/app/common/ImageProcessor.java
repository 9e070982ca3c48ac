/*
 * Declares image operations on raw byte buffers, most of them paired with an int[] info array.
 * loadFromMemory and resize return new byte arrays, while the other methods write through their
 * parameters or return a flag.
 */
package app.common;

public interface ImageProcessor {
    void blend(byte[] pixels, byte[] overlay, int[] info, int blendMode);

    void copyChannel(byte[] source, byte[] target, int sourceChannel, int targetChannel, int bytesPerWidth);

    void gaussianBlur(byte[] pixels, int[] info, int width, int radius);

    boolean getBasicInfo(byte[] data, int[] info);

    void invert(byte[] pixels);

    byte[] loadFromMemory(byte[] data, int length, int[] info);

    byte[] resize(byte[] pixels, int[] info, int offset, int length, int radius, boolean removeMask);

    void setTransparentColor(byte[] pixels, int blendMode, long width);
}
