/*
 * Result task base holding text that only subclasses may set and a public noFileOk flag; they
 * start as null and false.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.ResultTask;

public abstract class TextFileTask
extends ResultTask {
	private String text;
	private boolean noFileOk;

protected final void setText (String value) {
	this.text = value;
}

public final String getText () {
	return this.text;
}

public final boolean isNoFileOk () {
	return this.noFileOk;
}

public final void setNoFileOk (boolean value) {
	this.noFileOk = value;
}
}
