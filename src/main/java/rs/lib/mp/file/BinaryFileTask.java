/*
 * Base coroutine task run on the app's background dispatcher, holding a byte array that stays null
 * until setData.
 */
package rs.lib.mp.file;

import app.common.App;
import rs.lib.mp.task.CoroutineTask;

public abstract class BinaryFileTask
extends CoroutineTask {
	private byte[] data;

public BinaryFileTask () {
	super(App.INSTANCE.getBackgroundDispatcher());
}

public final byte[] getData () {
	return this.data;
}

public final void setData (byte[] value) {
	this.data = value;
}
}
