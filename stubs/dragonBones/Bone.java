/*
 * Stand-in for the skeletal runtime's bone (DragonBones, no served package offers it). Its display is
 * a container in the armature, built from the sprite tree node its skin slot names; parts are added
 * into it (or into a part already added) by their names in that node, optionally tinted. The origin
 * is the bone's rest transform, applied to the display at each frame.
 */
package dragonBones;

import dragonBones.objects.DBTransform;
import app.landscape.buildings.MpFbDisplayObject;
import app.landscape.buildings.MpFbDisplayObjectHolder;
import rs.lib.mp.pixi.DisplayContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SpriteTree;

public class Bone {
    private final String name;
    private final Bone parent;
    private final DisplayContainer display;
    private final SpriteTree spriteTree;
    private DBTransform origin;

    public Bone(String name, Bone parent, DisplayContainer display, SpriteTree spriteTree, DBTransform origin) {
        this.name = name;
        this.parent = parent;
        this.display = display;
        this.spriteTree = spriteTree;
        this.origin = origin;
        update();
    }

    public String getName() {
        return name;
    }

    public Bone getParent() {
        return parent;
    }

    public DisplayObject getDisplay() {
        return display;
    }

    public DBTransform getOrigin() {
        return origin;
    }

    public void setOrigin(DBTransform value) {
        origin = value;
    }

    public boolean isVisible() {
        return display.isVisible();
    }

    public boolean getVisible() {
        return display.isVisible();
    }

    public void setVisible(boolean value) {
        display.setVisible(value);
    }

    /**
     * The node of this bone's display in the sprite tree, or null for a bone with no art.
     */
    public MpFbDisplayObject getFbChildByName(String name) {
        Object data = display.getData();
        if (!(data instanceof MpFbDisplayObjectHolder)) return null;
        return ((MpFbDisplayObjectHolder) data).findNode(name);
    }

    public DisplayObject addDob(String name) {
        return addDob(null, name);
    }

    public DisplayObject addDob(DisplayContainer container, String name) {
        DisplayObject dob = addDobOrNull(container, name);
        if (dob == null) throw new IllegalStateException("Bone " + this.name + ", dob not found, name=" + name);
        return dob;
    }

    public DisplayObject addDobOrNull(String name) {
        return addDobOrNull(null, name);
    }

    public DisplayObject addDobOrNull(DisplayContainer container, String name) {
        if (!hasData(container)) return null;
        return spriteTree.addChild2(container != null ? container : display, name);
    }

    /**
     * Adds the part with its children left out, to add them one by one.
     */
    public DisplayObject addShallowDob(String name) {
        if (!hasData(null)) return null;
        return spriteTree.addChildWithData(display, name);
    }

    public DisplayObject addWithColor(String name, int color) {
        return addWithColor(null, name, color);
    }

    public DisplayObject addWithColor(DisplayContainer container, String name, int color) {
        DisplayObject dob = addDobOrNull(container, name);
        if (dob != null) dob.setColor(color);
        return dob;
    }

    public DisplayObject addWithLight(String name, int color) {
        return addWithLight(null, name, color);
    }

    /**
     * A part whose colour the landscape's light tints with the rest of the armature.
     */
    public DisplayObject addWithLight(DisplayContainer container, String name, int color) {
        return addWithColor(container, name, color);
    }

    private boolean hasData(DisplayContainer container) {
        return (container != null ? container : display).getData() instanceof MpFbDisplayObjectHolder;
    }

    /**
     * Places the display at the origin, after the parent bone's place.
     */
    public void update() {
        float x = origin.x;
        float y = origin.y;
        for (Bone p = parent; p != null; p = p.parent) {
            x += p.origin.x;
            y += p.origin.y;
        }
        display.setX(x);
        display.setY(y);
        display.setScaleX(origin.scaleX);
        display.setScaleY(origin.scaleY);
        display.setRotation((float) Math.toRadians(origin.skewX));
    }
}
