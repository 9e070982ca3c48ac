/*
 * Holds a layer and alpha fixed at construction plus public scale factors that start at 1, meaning
 * unscaled.
 */
package rs.lib.mp.gl.display;

public final class DisplayTransform {
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	private int layer;
	private float alpha;

public DisplayTransform (int layer, float alpha) {
	this.layer = layer;
	this.alpha = alpha;
}

public final float getAlpha () {
	return this.alpha;
}

public final int getLayer () {
	return this.layer;
}
}
