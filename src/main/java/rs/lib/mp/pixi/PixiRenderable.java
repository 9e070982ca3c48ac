/*
 * Contract for anything that draws itself when handed the MpPixiRenderer.
 */
package rs.lib.mp.pixi;

public interface PixiRenderable {
    void render(MpPixiRenderer renderer);
}
