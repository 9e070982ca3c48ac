/*
 * Declares the calls Java code makes into a skeletal animation runtime. The calls use two kinds of
 * handle: an int skeleton id, which loadSkeleton returns and freeSkeleton and the drawing calls
 * take, and long handles for animation data, animation state, skeletons and track entries. An
 * implementation is obtained through NativeBridges.getSpineApi.
 */
package app.common;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

public interface SpineNative {
    /**
     * Takes only a duration and no animation names, unlike animDataSetMix, which names both the
     * from and the to animation.
     */
    void animDataSetDefaultMix(long animData, float duration);

    void animDataSetMix(long animData, String fromName, String toName, float duration);

    long animStateAddAnimation(long animState, int trackIndex, String animationName, boolean loop, float delay);

    /**
     * The empty-animation calls take a mix duration instead of an animation name; the Add form
     * also takes a delay.
     */
    long animStateAddEmptyAnimation(long animState, int trackIndex, float mixDuration, float delay);

    void animStateClearTrack(long animState, int trackIndex);

    void animStateClearTracks(long animState);

    void animStateDisableQueue(long animState);

    void animStateEnableQueue(long animState);

    long animStateGetCurrent(long animState, int trackIndex);

    long animStateSetAnimation(long animState, int trackIndex, String animationName, boolean loop);

    long animStateSetEmptyAnimation(long animState, int trackIndex, float mixDuration);

    void animStateSetEmptyAnimations(long animState, float mixDuration);

    /**
     * A listener can be set on the whole animation state here, or on a single track entry through
     * trackEntrySetListener.
     */
    void animStateSetListener(long animState, SpineAnimationStateListener spineAnimationStateListener);

    void animStateSetTimeScale(long animState, float timeScale);

    void attachSkeletonToSlot(int skeletonId, String slotName, String attachmentName, float offsetX, float offsetY, float scaleX, float scaleY, int width, int height);

    int freeSkeleton(int skeletonId);

    /**
     * Returns nothing: the results come back through the bounds array that the caller allocates,
     * selected by index.
     */
    void getBounds(int skeletonId, int index, float[] bounds);

    /**
     * Writes into the caller's region array and also returns an int.
     */
    int getSlotAtlasRegion(int skeletonId, String slotName, float[] region);

    /**
     * The returned int is the skeletonId taken by the int-keyed methods of this interface.
     */
    int loadSkeleton(MpPixiRenderer pixiRenderer, String name, String[] names, byte[] data, byte[][] buffers, long[] handles);

    void renderSkeleton(int skeletonId, int depth);

    /**
     * Takes two float color arrays for the whole skeleton; setColorForSlot does the same for one
     * named slot.
     */
    void setColor(int skeletonId, float[] color1, float[] color2);

    void setColorForSlot(int skeletonId, String slot, float[] color1, float[] color2);

    void setSkeleton(int skeletonId, String name, long[] entityId);

    /**
     * These methods take a long skeleton handle, not the int id used by renderSkeleton and update.
     */
    String skeletonGetSkin(long skeleton);

    void skeletonSetAttachment(long skeleton, String slotName, String attachmentName);

    void skeletonSetScaleX(long skeleton, float scale);

    void skeletonSetScaleY(long skeleton, float scale);

    void skeletonSetSkin(long skeleton, String skinName);

    void skeletonSetToSetupPose(long skeleton);

    /**
     * The trackEntry methods read or set fields of one entry handle.
     */
    String trackEntryGetAnimationName(long trackEntry);

    float trackEntryGetTrackRemainingTime(long trackEntry);

    float trackEntryGetTrackTime(long trackEntry);

    boolean trackEntryIsComplete(long trackEntry);

    void trackEntrySetAlpha(long trackEntry, float alpha);

    void trackEntrySetAnimationEnd(long trackEntry, float animationEnd);

    void trackEntrySetAnimationLast(long trackEntry, float animationLast);

    void trackEntrySetAnimationStart(long trackEntry, float animationStart);

    void trackEntrySetDelay(long trackEntry, float delay);

    void trackEntrySetListener(long trackEntry, SpineAnimationStateListener spineAnimationStateListener);

    void trackEntrySetLoop(long trackEntry, boolean loop);

    void trackEntrySetMixDuration(long trackEntry, float mixDuration);

    void trackEntrySetMixTime(long trackEntry, float mixTime);

    void trackEntrySetReverse(long trackEntry, boolean reverse);

    void trackEntrySetShortestRotation(long trackEntry, boolean shortestRotation);

    void trackEntrySetTimeScale(long trackEntry, float timeScale);

    void trackEntrySetTrackEnd(long trackEntry, float trackEnd);

    void trackEntrySetTrackTime(long trackEntry, float trackTime);

    /**
     * Takes the same int id as renderSkeleton and advances it by delta.
     */
    void update(int skeletonId, float delta);
}
