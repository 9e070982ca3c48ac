/*
 * Stand-in for the skeletal runtime's state of the playing animation (DragonBones, no served package
 * offers it): play() resumes it.
 */
package dragonBones;

public class AnimationState {
    private final Animation animation;

    AnimationState(Animation animation) {
        this.animation = animation;
    }

    public void play() {
        animation.play();
    }
}
