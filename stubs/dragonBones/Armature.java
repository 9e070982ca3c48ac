/*
 * Stand-in for the skeletal runtime's armature (DragonBones, no served package offers it): a display
 * container holding one container per bone, in the data's bone order, and the animation player
 * that advanceTime drives; it dispatches the player's AnimationEvents to its listeners.
 */
package dragonBones;

import java.util.ArrayList;
import java.util.List;

import dragonBones.objects.DragonBonesData;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayContainer;

public class Armature extends EventDispatcher {
    private final String name;
    private final DisplayContainer display = new DisplayContainer();
    private final ArrayList<Bone> bones = new ArrayList<>();
    private final Animation animation;

    public Armature(DragonBonesData.ArmatureData data, int frameRate) {
        name = data.getName();
        display.setName(name);
        animation = new Animation(this, data, frameRate);
    }

    public String getName() {
        return name;
    }

    public DisplayContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    public List<Bone> getBones() {
        return bones;
    }

    void addBone(Bone bone) {
        bones.add(bone);
        display.addChild(bone.getDisplay());
    }

    public Bone findBoneOrNull(String name) {
        for (Bone bone : bones) {
            if (bone.getName().equals(name)) return bone;
        }
        return null;
    }

    public Bone findBone(String name) {
        Bone bone = findBoneOrNull(name);
        if (bone == null) throw new IllegalStateException("Armature " + this.name + ", bone not found, name=" + name);
        return bone;
    }

    public void advanceTime(long ms) {
        animation.advanceTime(ms);
        for (Bone bone : bones) bone.update();
    }

    public void dispose() {
        animation.stop();
        if (display.getParent() != null) display.getParent().removeChild(display);
        display.dispose();
        bones.clear();
    }
}
