package rs.lib.mp.pixi;

import color.ColorTransformUtil;
import app.common.App;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.GlThreadController;

/**
 * A node of the display tree: local transform, alpha and colour transform, the world state derived
 * from them and the parent chain, stage attach and detach, hit-testing and coordinate conversion.
 * World state is computed lazily: a change marks it invalid down the subtree, and the next read (or
 * the frame's updateTransform) recomputes it from the parent's.
 */
public class DisplayObject {
    private String name;
    private DisplayContainer parent;
    private Stage stage;

    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float pivotX;
    private float pivotY;
    private float rotation;
    private float alpha = 1f;

    private boolean visible = true;
    private boolean interactive;
    private boolean enabled = true;
    private boolean worldEnabled = true;
    private boolean renderable = true;
    private boolean disposed;
    private boolean hit;
    private boolean addingToStage;

    /**
     * Depth used to sort siblings; NaN means none.
     */
    private float pseudoZ = Float.NaN;

    private float[] colorTransform;
    private float[] compositeColorTransform;
    private boolean colorTransformInvalid = true;

    /**
     * A matrix that replaces the one made from x, y, scale, rotation and pivot.
     */
    private float[] customTransform;
    private final float[] worldTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    private boolean worldTransformInvalid = true;
    private float worldAlpha = 1f;
    private boolean worldAlphaInvalid = true;
    private boolean worldVisible = true;
    private boolean worldVisibleInvalid = true;
    private Rect2 clipRect;
    /**
     * Zero area means no clipping.
     */
    private final Rect2 worldClipRect = new Rect2();
    private boolean worldClipRectInvalid = true;

    private DisplayObject mask;
    private Rect2 hitRect;
    private int color = 0xffffff;
    private boolean updateEnabled;

    /**
     * Whatever the owner attaches to the object, e.g. the sprite-tree node it was built from.
     */
    private Object data;

    public final Signal<PixiEvent> onMotion = new Signal<>();

    /**
     * Fires once the object has joined a stage, after doStageAdded.
     */
    public final Signal<Object> onAddedToStage = new Signal<>();

    /**
     * Fires once the object has left its stage, after doStageRemoved.
     */
    public final Signal<Object> onRemovedFromStage = new Signal<>();

    public Signal<Object> getOnAddedToStage() {
        return onAddedToStage;
    }

    public Signal<Object> getOnRemovedFromStage() {
        return onRemovedFromStage;
    }

    /**
     * Marks the object as a button for pointer devices; set by controls that react to a tap.
     */
    public boolean buttonMode;

    public Signal<PixiEvent> getOnMotion() {
        return onMotion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DisplayContainer getParent() {
        return parent;
    }

    public void setParent(DisplayContainer parent) {
        this.parent = parent;
    }

    public DisplayContainer requireParent() {
        if (parent == null) {
            throw new IllegalStateException("parent is null, name=" + name);
        }
        return parent;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Sets the stage reference alone, without the stage added and removed callbacks.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage requireStage() {
        if (stage == null) {
            throw new IllegalStateException("stage is null, name=" + name);
        }
        return stage;
    }

    public Stage getStageRoot() {
        return stage;
    }

    /**
     * Attaches to or detaches from a stage: doStageRemoved runs while the old stage is still set,
     * doStageAdded once the new one is.
     */
    public void setStageRoot(Stage value) {
        if (stage == value) {
            return;
        }
        boolean removed = stage != null;
        if (removed) {
            doStageRemoved();
        }
        stage = value;
        if (removed) {
            onRemovedFromStage.dispatch(null);
        }
        if (value != null) {
            addingToStage = true;
            doStageAdded();
            addingToStage = false;
            onAddedToStage.dispatch(null);
        }
    }

    public boolean isOnStage() {
        return stage != null;
    }

    public boolean isAddingToStage() {
        return addingToStage;
    }

    /**
     * The renderer's thread on a stage, else the calling thread's controller.
     */
    public GlThreadController getThreadController() {
        if (stage != null) {
            return stage.getRenderer().getThreadController();
        }
        return App.getThreadController();
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void afterAdded() {
        doAdded();
    }

    public void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Marks the object disposed, runs doDispose, then leaves the parent: what doDispose cancels
     * (a creature's script) sees its owner disposed.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        doDispose();
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    protected void doDispose() {
    }

    // transform

    public float getX() {
        return x;
    }

    public void setX(float value) {
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        if (scaleX == value) return;
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        if (scaleY == value) return;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    /**
     * The vertical scale, which a horizontal flip does not negate.
     */
    public float getScale() {
        return scaleY;
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        if (pivotX == value) return;
        pivotX = value;
        invalidateWorldTransform(false);
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        if (pivotY == value) return;
        pivotY = value;
        invalidateWorldTransform(false);
    }

    /**
     * Radians, clockwise on screen.
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        if (rotation == value) return;
        rotation = value;
        invalidateWorldTransform(false);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        invalidateWorldAlpha();
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    public float[] getCustomTransform() {
        return customTransform;
    }

    public void setCustomTransform(float[] value) {
        customTransform = value;
        invalidateWorldTransform(false);
    }

    /**
     * Call after changing the custom transform's values in place.
     */
    public void customTransformUpdated() {
        invalidateWorldTransform(false);
    }

    // flags

    public boolean isVisible() {
        return visible;
    }

    /**
     * isVisible, for callers that name the property "visible".
     */
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        updateWorldEnabled();
    }

    /**
     * Enabled here and in every ancestor.
     */
    public boolean isWorldEnabled() {
        return worldEnabled;
    }

    public void setWorldEnabled(boolean value) {
        worldEnabled = value;
    }

    public void updateWorldEnabled() {
        boolean value = enabled && (parent == null || parent.isWorldEnabled());
        if (worldEnabled != value) {
            setWorldEnabled(value);
        }
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean value) {
        renderable = value;
    }

    // colour

    /**
     * Eight floats: the red, green, blue and alpha multipliers, then the four offsets; null is none.
     */
    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] value) {
        colorTransform = value;
        invalidateColorTransform();
    }

    /**
     * The own colour transform, made as the identity on first use; change it, then call
     * applyColorTransform.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = ColorTransformUtil.create();
        }
        return colorTransform;
    }

    public void applyColorTransform() {
        updateColorTransform();
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean value) {
        colorTransformInvalid = value;
    }

    public void invalidateColorTransform() {
        colorTransformInvalid = true;
    }

    /**
     * The composite is the own transform times the parent's; where only one exists it is a copy of
     * that one, and it is null where neither does.
     */
    public void updateColorTransform() {
        float[] parentTransform = parent == null ? null : parent.getCompositeColorTransform();
        if (parentTransform == null && colorTransform == null) {
            compositeColorTransform = null;
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorTransformUtil.create();
            }
            if (parentTransform == null || colorTransform == null) {
                float[] source = colorTransform != null ? colorTransform : parentTransform;
                System.arraycopy(source, 0, compositeColorTransform, 0, source.length);
            } else {
                ColorTransformUtil.multiply(colorTransform, parentTransform, compositeColorTransform);
            }
        }
        colorTransformInvalid = false;
    }

    // world state

    public float[] getWorldTransform() {
        if (worldTransformInvalid) {
            updateWorldTransform();
        }
        return worldTransform;
    }

    public boolean isWorldTransformInvalid() {
        return worldTransformInvalid;
    }

    public void invalidateWorldTransform(boolean all) {
        worldTransformInvalid = true;
        worldClipRectInvalid = true;
    }

    /**
     * World = parent's world times local, where local = translate(x, y) rotate scale
     * translate(-pivot), or the custom transform when one is set.
     */
    public void updateWorldTransform() {
        float a;
        float c;
        float tx;
        float b;
        float d;
        float ty;
        float[] m = customTransform;
        if (m != null) {
            a = m[0];
            c = m[1];
            tx = m[2];
            b = m[3];
            d = m[4];
            ty = m[5];
        } else {
            float cos = 1f;
            float sin = 0f;
            if (rotation != 0f) {
                cos = (float) Math.cos(rotation);
                sin = (float) Math.sin(rotation);
            }
            a = cos * scaleX;
            b = sin * scaleX;
            c = -sin * scaleY;
            d = cos * scaleY;
            tx = x - (a * pivotX + c * pivotY);
            ty = y - (b * pivotX + d * pivotY);
        }
        float[] w = worldTransform;
        if (parent == null) {
            w[0] = a;
            w[1] = c;
            w[2] = tx;
            w[3] = b;
            w[4] = d;
            w[5] = ty;
        } else {
            float[] p = parent.getWorldTransform();
            w[0] = p[0] * a + p[1] * b;
            w[1] = p[0] * c + p[1] * d;
            w[2] = p[0] * tx + p[1] * ty + p[2];
            w[3] = p[3] * a + p[4] * b;
            w[4] = p[3] * c + p[4] * d;
            w[5] = p[3] * tx + p[4] * ty + p[5];
        }
        worldTransformInvalid = false;
    }

    public float getWorldAlpha() {
        if (worldAlphaInvalid) {
            updateWorldAlpha();
        }
        return worldAlpha;
    }

    public boolean isWorldAlphaInvalid() {
        return worldAlphaInvalid;
    }

    public void invalidateWorldAlpha() {
        worldAlphaInvalid = true;
    }

    protected void updateWorldAlpha() {
        worldAlpha = parent == null ? alpha : alpha * parent.getWorldAlpha();
        worldAlphaInvalid = false;
    }

    /**
     * Visible here and in every ancestor.
     */
    public boolean isWorldVisible() {
        if (worldVisibleInvalid) {
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            worldVisibleInvalid = false;
        }
        return worldVisible;
    }

    public boolean isWorldVisibleInvalid() {
        return worldVisibleInvalid;
    }

    public void invalidateWorldVisible() {
        worldVisibleInvalid = true;
    }

    public Rect2 getClipRect() {
        return clipRect;
    }

    /**
     * Clips this object and its children to the rect, in local coordinates; null clips nothing.
     */
    public void setClipRect(Rect2 value) {
        clipRect = value;
        invalidateWorldClipRect();
    }

    /**
     * The screen rect that clips this object: the bounds of its own clip rect in world
     * coordinates, cut by the parent's. Zero area means no clipping.
     */
    public Rect2 getWorldClipRect() {
        if (worldClipRectInvalid) {
            updateWorldClipRect();
        }
        return worldClipRect;
    }

    public boolean isWorldClipRectInvalid() {
        return worldClipRectInvalid;
    }

    public void invalidateWorldClipRect() {
        worldClipRectInvalid = true;
    }

    private void updateWorldClipRect() {
        Rect2 parentRect = parent == null ? null : parent.getWorldClipRect();
        boolean parentClips = parentRect != null && parentRect.area() > 0;
        Rect2 r = worldClipRect;
        if (clipRect == null) {
            if (parentClips) {
                r.copyFrom(parentRect);
            } else {
                r.set(0f, 0f, 0f, 0f);
            }
        } else {
            float[] m = getWorldTransform();
            float l = clipRect.getLeft();
            float t = clipRect.getTop();
            float rt = l + clipRect.getWidth();
            float bt = t + clipRect.getHeight();
            float x0 = m[0] * l + m[1] * t + m[2];
            float y0 = m[3] * l + m[4] * t + m[5];
            float x1 = m[0] * rt + m[1] * bt + m[2];
            float y1 = m[3] * rt + m[4] * bt + m[5];
            float x2 = m[0] * rt + m[1] * t + m[2];
            float y2 = m[3] * rt + m[4] * t + m[5];
            float x3 = m[0] * l + m[1] * bt + m[2];
            float y3 = m[3] * l + m[4] * bt + m[5];
            float left = Math.min(Math.min(x0, x1), Math.min(x2, x3));
            float top = Math.min(Math.min(y0, y1), Math.min(y2, y3));
            float right = Math.max(Math.max(x0, x1), Math.max(x2, x3));
            float bottom = Math.max(Math.max(y0, y1), Math.max(y2, y3));
            if (parentClips) {
                left = Math.max(left, parentRect.getLeft());
                top = Math.max(top, parentRect.getTop());
                right = Math.min(right, parentRect.getRight());
                bottom = Math.min(bottom, parentRect.getBottom());
            }
            // A clip cut down to nothing must not read as "no clipping", so keep a sliver.
            r.set(left, top, Math.max(right - left, 0.001f), Math.max(bottom - top, 0.001f));
        }
        worldClipRectInvalid = false;
    }

    /**
     * Brings the world transform, alpha, visibility, clip rect and colour up to date; the renderer
     * calls it on the tree before each frame.
     */
    public void updateTransform() {
        if (updateEnabled) {
            doUpdateTransform();
        }
        if (worldTransformInvalid) {
            updateWorldTransform();
        }
        if (worldAlphaInvalid) {
            updateWorldAlpha();
        }
        if (worldClipRectInvalid) {
            updateWorldClipRect();
        }
        isWorldVisible();
        if (colorTransformInvalid) {
            updateColorTransform();
        }
    }

    public DisplayObject getMask() {
        return mask;
    }

    public void setMask(DisplayObject value) {
        mask = value;
    }

    public int getColor() {
        return color;
    }

    /**
     * Tints by the 0xRRGGBB colour: the own colour transform's multipliers become its channels.
     */
    public void setColor(int value) {
        color = value;
        ColorTransformUtil.setColor(requestColorTransform(), value);
        invalidateColorTransform();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object value) {
        data = value;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    /**
     * With it set, doUpdateTransform runs in every frame's updateTransform.
     */
    public void setUpdateEnabled(boolean value) {
        updateEnabled = value;
    }

    protected void doUpdateTransform() {
    }

    // hit testing and input

    public Rect2 getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rect2 value) {
        hitRect = value;
        doAfterHitRectChange();
    }

    protected void doAfterHitRectChange() {
    }

    public boolean wantHitTest() {
        return hitRect != null;
    }

    /**
     * @param x local x
     * @param y local y
     */
    public boolean hitTest(float x, float y) {
        return hitRect != null && hitRect.contains(x, y);
    }

    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean value) {
        hit = value;
    }

    /**
     * Delivers a touch event: doMotion first, then the onMotion listeners.
     */
    public void motion(PixiEvent e) {
        doMotion(e);
        onMotion.dispatch(e);
    }

    protected void doMotion(PixiEvent e) {
    }

    /**
     * Called when a drag starts over the object, so presses under the finger can be dropped.
     */
    public void dragged() {
    }

    // coordinates

    public PointF2 localToGlobal(PointF2 p) {
        return localToGlobal(p, p);
    }

    public PointF2 localToGlobal(PointF2 p, PointF2 out) {
        float[] m = getWorldTransform();
        float px = p.getX();
        float py = p.getY();
        out.set(m[0] * px + m[1] * py + m[2], m[3] * px + m[4] * py + m[5]);
        return out;
    }

    public PointF2 globalToLocal(PointF2 p) {
        return globalToLocal(p, p);
    }

    public PointF2 globalToLocal(PointF2 p, PointF2 out) {
        float[] m = getWorldTransform();
        float a = m[0];
        float c = m[1];
        float tx = m[2];
        float b = m[3];
        float d = m[4];
        float ty = m[5];
        float det = a * d - b * c;
        float px = p.getX() - tx;
        float py = p.getY() - ty;
        out.set((d * px - c * py) / det, (a * py - b * px) / det);
        return out;
    }

    /**
     * A local length in global units, by the world scale.
     */
    public float distanceLocalToGlobal(float value) {
        float[] m = getWorldTransform();
        return value * (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]);
    }

    @Override
    public String toString() {
        String s = getClass().getSimpleName();
        return name == null ? s : s + ", name=" + name;
    }
}
