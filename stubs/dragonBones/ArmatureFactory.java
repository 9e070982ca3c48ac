/*
 * Stand-in for the skeletal runtime's armature factory (DragonBones, no served package offers it):
 * builds an armature named in its skeleton data, each bone's display taken from the sprite tree node
 * that the bone's skin slot names, without its children (the bodies add their parts by name), or an
 * empty container for a bone with no art. lazyDisplayObjects is kept and changes nothing here.
 */
package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.mp.pixi.DisplayContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SpriteTree;

public class ArmatureFactory {
    public boolean lazyDisplayObjects;
    private SpriteTree spriteTree;
    private DragonBonesData skeletonData;
    private String skeletonName;
    private boolean includePivot;

    public void setSpriteTree(SpriteTree value) {
        spriteTree = value;
    }

    public void setSkeletonData(DragonBonesData value) {
        skeletonData = value;
    }

    public String getSkeletonName() {
        return skeletonName;
    }

    public void setSkeletonName(String value) {
        skeletonName = value;
    }

    public void setIncludePivot(boolean value) {
        includePivot = value;
    }

    public Armature buildArmature(String name) {
        DragonBonesData.ArmatureData data = skeletonData.getArmatures().get(name);
        if (data == null) throw new IllegalStateException("ArmatureFactory " + skeletonName + ", armature not found, name=" + name);
        Armature armature = new Armature(data, skeletonData.getFrameRate());
        armature.getDisplay().setScale(skeletonData.getScale());
        for (DragonBonesData.BoneData boneData : data.getBones()) {
            Bone parent = boneData.getParent() != null ? armature.findBoneOrNull(boneData.getParent()) : null;
            armature.addBone(new Bone(boneData.getName(), parent, buildDisplay(data, boneData.getName()), spriteTree, boneData.getTransform().copy()));
        }
        return armature;
    }

    private DisplayContainer buildDisplay(DragonBonesData.ArmatureData data, String boneName) {
        for (DragonBonesData.SlotData slot : data.getSlots()) {
            if (!boneName.equals(slot.getParent()) || slot.getDisplayName() == null) continue;
            DisplayObject dob = spriteTree.createDobWithData(slot.getDisplayName());
            if (dob instanceof DisplayContainer) {
                if (!includePivot) {
                    dob.setPivotX(0);
                    dob.setPivotY(0);
                }
                return (DisplayContainer) dob;
            }
        }
        return new DisplayContainer();
    }

    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) skeletonData.dispose();
        spriteTree = null;
    }
}
