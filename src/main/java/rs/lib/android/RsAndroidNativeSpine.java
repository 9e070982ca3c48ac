/*
 * Singleton bridge that implements SpineNative purely with native methods, keeping no state in
 * Java. Calls name their target in two ways: skeleton-level calls such as loadSkeleton, update,
 * renderSkeleton and freeSkeleton deal in an int skeleton number, while the animData, animState,
 * skeleton and trackEntry calls take a long handle.
 */
package rs.lib.android;

import app.common.SpineNative;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

public final class RsAndroidNativeSpine implements SpineNative {

    public static final RsAndroidNativeSpine INSTANCE = new RsAndroidNativeSpine();

    /**
     * Private constructor keeps INSTANCE the only object.
     */
    private RsAndroidNativeSpine() {
    }

    /**
     * In Spine, the default mix is the crossfade time used for any pair of animations without its
     * own mix from animDataSetMix.
     */
    @Override
    public native void animDataSetDefaultMix(long handle, float mixDuration);

    @Override
    public native void animDataSetMix(long handle, String fromName, String toName, float mixDuration);

    /**
     * In Spine's AnimationState, adding queues the animation to start after the track's current
     * one, after delay, whereas setting replaces what is playing at once.
     */
    @Override
    public native long animStateAddAnimation(long handle, int trackIndex, String animationName, boolean loop, float delay);

    @Override
    public native long animStateAddEmptyAnimation(long handle, int trackIndex, float mixDuration, float delay);

    @Override
    public native void animStateClearTrack(long handle, int trackIndex);

    @Override
    public native void animStateClearTracks(long handle);

    @Override
    public native void animStateDisableQueue(long handle);

    @Override
    public native void animStateEnableQueue(long handle);

    @Override
    public native long animStateGetCurrent(long handle, int trackIndex);

    @Override
    public native long animStateSetAnimation(long handle, int trackIndex, String animationName, boolean loop);

    /**
     * An empty animation in Spine mixes the track's current animation out to the setup pose over
     * mixDuration rather than cutting it off; the plural form does this on every track.
     */
    @Override
    public native long animStateSetEmptyAnimation(long handle, int trackIndex, float mixDuration);

    @Override
    public native void animStateSetEmptyAnimations(long handle, float mixDuration);

    @Override
    public native void animStateSetListener(long handle, SpineAnimationStateListener listener);

    @Override
    public native void animStateSetTimeScale(long handle, float timeScale);

    @Override
    public native void attachSkeletonToSlot(int skeletonNumber, String slotName, String skeletonName, float x, float y, float scaleX, float scaleY, int z, int layer);

    @Override
    public native int freeSkeleton(int skeletonNumber);

    /**
     * The method returns nothing, so outBounds is the only way results come back and the caller
     * must allocate it.
     */
    @Override
    public native void getBounds(int skeletonNumber, int boundsType, float[] outBounds);

    @Override
    public native int getSlotAtlasRegion(int skeletonNumber, String slotName, float[] outRegion);

    /**
     * Skeleton and atlas arrive as bytes already in memory, so any file reading happens on the
     * Java side before this call.
     */
    @Override
    public native int loadSkeleton(MpPixiRenderer renderer, String atlasLocation, String[] propNames, byte[] skeletonData, byte[][] rawAtlas, long[] overrides);

    @Override
    public native void renderSkeleton(int skeletonNumber, int layer);

    /**
     * darkColor is the second tint of Spine's two-color tinting, applied to the dark parts of
     * attachments.
     */
    @Override
    public native void setColor(int skeletonNumber, float[] color, float[] darkColor);

    @Override
    public native void setColorForSlot(int skeletonNumber, String slotName, float[] color, float[] darkColor);

    @Override
    public native void setSkeleton(int skeletonNumber, String skeletonName, long[] names);

    @Override
    public native String skeletonGetSkin(long handle);

    @Override
    public native void skeletonSetAttachment(long handle, String slotName, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long handle, float scaleX);

    @Override
    public native void skeletonSetScaleY(long handle, float scaleY);

    @Override
    public native void skeletonSetSkin(long handle, String skinName);

    @Override
    public native void skeletonSetToSetupPose(long handle);

    @Override
    public native String trackEntryGetAnimationName(long handle);

    @Override
    public native float trackEntryGetTrackRemainingTime(long handle);

    @Override
    public native float trackEntryGetTrackTime(long handle);

    @Override
    public native boolean trackEntryIsComplete(long handle);

    @Override
    public native void trackEntrySetAlpha(long handle, float alpha);

    @Override
    public native void trackEntrySetAnimationEnd(long handle, float animationEnd);

    @Override
    public native void trackEntrySetAnimationLast(long handle, float animationLast);

    @Override
    public native void trackEntrySetAnimationStart(long handle, float animationStart);

    @Override
    public native void trackEntrySetDelay(long handle, float delay);

    @Override
    public native void trackEntrySetListener(long handle, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetLoop(long handle, boolean loop);

    @Override
    public native void trackEntrySetMixDuration(long handle, float mixDuration);

    /**
     * In Spine, mixTime is the elapsed part of the crossfade out of the previous entry, so 0.1
     * with a mixDuration of 0.2 puts the mix halfway.
     */
    @Override
    public native void trackEntrySetMixTime(long handle, float mixTime);

    @Override
    public native void trackEntrySetReverse(long handle, boolean reverse);

    /**
     * With this set, Spine mixes rotations along the shortest arc instead of keeping the direction
     * from when the mix began.
     */
    @Override
    public native void trackEntrySetShortestRotation(long handle, boolean shortestRotation);

    @Override
    public native void trackEntrySetTimeScale(long handle, float timeScale);

    @Override
    public native void trackEntrySetTrackEnd(long handle, float trackEnd);

    @Override
    public native void trackEntrySetTrackTime(long handle, float trackTime);

    @Override
    public native void update(int skeletonNumber, float delta);

}
