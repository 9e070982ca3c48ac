package rs.lib.mp.ui;

import app.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtils;

/**
 * A tile of a tile row: a skin behind an optional content container, both as large as the tile.
 * The skin shown is chosen by getSkin(): the focused (hovered) skin while the tile has the focus,
 * else the default skin. Subclasses name themselves with getTileId().
 */
public abstract class BaseTile extends UiControl {
    private final UiControl container;
    private DisplayObject defaultSkin;
    private DisplayObject focusedSkin;
    private int focusedTint = 0xffffff;
    private DisplayObject currentSkin;
    private boolean skinDirty = false;
    private boolean pressed = false;

    public BaseTile(UiControl container) {
        this.container = container;
        if (container != null) addChild(container);
    }

    public abstract String getTileId();

    /**
     * Tiles are styled by their id.
     */
    @Override
    public String getStyleName() {
        return getTileId();
    }

    public UiControl getContainer() {
        return container;
    }

    /**
     * The skin to show now; called on each layout after invalidateSkin().
     */
    public DisplayObject getSkin() {
        if (isHovered() && focusedSkin != null) return focusedSkin;
        return defaultSkin;
    }

    public void setSkin(DisplayObject value) {
        if (defaultSkin == value) return;
        defaultSkin = value;
        invalidateSkin();
    }

    public DisplayObject getDefaultSkin() {
        return defaultSkin;
    }

    public DisplayObject getHoverSkin() {
        return focusedSkin;
    }

    public void setFocusedSkin(DisplayObject value) {
        if (focusedSkin == value) return;
        focusedSkin = value;
        invalidateSkin();
    }

    public int getHoverColor() {
        return focusedTint;
    }

    public void setFocusedTint(int value) {
        focusedTint = value;
        invalidate();
    }

    /**
     * A tile is hovered while it holds the focus (D-pad or mouse).
     */
    public boolean isHovered() {
        return isFocusEnabled();
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        invalidateSkin();
    }

    public void invalidateSkin() {
        skinDirty = true;
        invalidate();
    }

    /**
     * Rebuilds both the skin and the layout on the next validation.
     */
    public void invalidateAll() {
        skinDirty = true;
        invalidateLayout();
    }

    @Override
    public void setFocusEnabled(boolean value) {
        super.setFocusEnabled(value);
        invalidateSkin();
    }

    @Override
    protected void doLayout() {
        if (skinDirty) {
            skinDirty = false;
            DisplayObject skin = getSkin();
            if (skin != currentSkin) {
                if (currentSkin != null && currentSkin.getParent() == this) removeChild(currentSkin);
                currentSkin = skin;
                // The skin stays behind the content.
                if (skin != null) addChildAt(skin, 0);
            }
        }
        float w = getWidth();
        float h = getHeight();
        if (currentSkin != null) DisplayUtils.setSize(currentSkin, w, h);
        if (container != null) container.setSize(w, h);
    }
}
