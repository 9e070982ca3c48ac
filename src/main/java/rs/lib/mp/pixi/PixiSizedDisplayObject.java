/*
 * Display container storing its own width and height; each setter calls invalidate only when the
 * value really changes, so repeated equal values cost nothing.
 */
package rs.lib.mp.pixi;

public class PixiSizedDisplayObject extends DisplayContainer implements Sized {
	private float width;
	private float height;

@Override
public void setHeight (float value) {
	if(this.height == value) {
		return;
	}

	this.height = value;
	this.invalidate();
}

@Override
public void setSize (float width, float height) {
	setWidth(width);
	setHeight(height);
	invalidate();
}
@Override
public void setWidth (float value) {
	if(this.width == value) {
		return;
	}

	this.width = value;
	this.invalidate();
}

protected void invalidate() {
		throw null;
}

@Override
public float getHeight () {
	return this.height;
}

@Override
public float getWidth () {
	return this.width;
}
}
