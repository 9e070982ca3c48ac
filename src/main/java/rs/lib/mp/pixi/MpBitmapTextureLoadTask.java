package rs.lib.mp.pixi;

/**
 * Inherits the default priority of 2 from PixiTextureTask.
 */
public abstract class MpBitmapTextureLoadTask extends PixiTextureTask {
	/**
	 * The size to scale the image to; 0 keeps the image's own.
	 */
	private int width;
	private int height;

	public MpBitmapTextureLoadTask() {
	}

	public final int getWidth() {
		return width;
	}

	public final void setWidth(int value) {
		width = value;
	}

	public final int getHeight() {
		return height;
	}

	public final void setHeight(int value) {
		height = value;
	}
}
