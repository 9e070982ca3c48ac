/*
 * Gives access to the image and skeleton-animation native interfaces.
 */
package app.common;

public interface NativeBridges {
    ImageProcessor getImageApi();

    SpineNative getSpineApi();
}
