/*
 * Stand-in for the skeletal runtime's animation player (DragonBones, no served package offers it): it
 * plays one named animation of its armature by time, and has the armature dispatch "loopComplete"
 * at the end of each loop and "complete" at the end of the last one. Bones keep their rest pose.
 */
package dragonBones;

import dragonBones.events.AnimationEvent;
import dragonBones.objects.DragonBonesData;

public class Animation {
    private final Armature armature;
    private final DragonBonesData.ArmatureData data;
    private final int frameRate;
    private float timeScale = 1f;
    private DragonBonesData.AnimationData current;
    private float timeSec;
    private int loops;
    private boolean playing;
    private final AnimationState state = new AnimationState(this);

    Animation(Armature armature, DragonBonesData.ArmatureData data, int frameRate) {
        this.armature = armature;
        this.data = data;
        this.frameRate = frameRate;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getAnimationName() {
        return current != null ? current.getName() : null;
    }

    public AnimationState getState() {
        return current != null ? state : null;
    }

    public void gotoAndPlay(String name) {
        select(name);
        playing = current != null;
    }

    public void gotoAndStop(String name) {
        select(name);
        playing = false;
    }

    public void play() {
        playing = current != null;
    }

    public void stop() {
        playing = false;
    }

    private void select(String name) {
        current = name != null ? data.getAnimations().get(name) : null;
        timeSec = 0;
        loops = 0;
    }

    public void advanceTime(long ms) {
        if (!playing || current == null) return;
        float duration = current.getDuration() / frameRate;
        if (duration <= 0) return;
        timeSec += ms / 1000f * timeScale;
        while (playing && timeSec >= duration) {
            timeSec -= duration;
            loops++;
            String name = current.getName();
            if (current.getLoop() != 0 && loops >= current.getLoop()) {
                playing = false;
                timeSec = duration;
                armature.dispatchEvent(new AnimationEvent(AnimationEvent.COMPLETE, name));
                return;
            }
            armature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, name));
        }
    }
}
