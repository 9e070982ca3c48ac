package rs.lib.mp.pixi;

/**
 * Inherits the default priority of 2 from PixiTextureTask.
 */
public abstract class MpBitmapTextureLoadTask extends PixiTextureTask {
	public MpBitmapTextureLoadTask() {
	}
}
