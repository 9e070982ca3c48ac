/*
 * Base loader task for one texture, holding the texture once available with load progress, a
 * loaded flag, a priority and an index.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.task.LoaderTask;

/**
 * Base texture loading task
 */
public abstract class PixiTextureTask extends LoaderTask {
	public MpTexture texture;
	private int progress;
	private boolean loaded;
	private int priority;
	/**
	 * Stays -1 until setIndex assigns a position.
	 */
	private int index = -1;

protected PixiTextureTask () {
	// Every task starts at priority 2 until setPriority changes it.
	this.priority = 2;
}

/**
 * Checked read of the texture: throws IllegalStateException while the field is still null, so
 * callers get a non-null result or a failure.
 */
public final MpTexture getRequiredTexture () {
	MpTexture texture = this.texture;
	if(texture == null) {
		throw new IllegalStateException("Required value was null.");
	}
	return texture;
}
public final int getIndex () {
	return this.index;
}

public final int getPriority () {
	return this.priority;
}

public final int getProgress () {
	return this.progress;
}

public final boolean isLoaded () {
	return this.loaded;
}

public final void setIndex (int value) {
	this.index = value;
}

public final void setPriority (int value) {
	this.priority = value;
}

public final void setLoaded (boolean value) {
	this.loaded = value;
}

public final void setProgress (int value) {
	this.progress = value;
}

public static abstract class Factory {
public abstract PixiTextureTask create ();
}
}
