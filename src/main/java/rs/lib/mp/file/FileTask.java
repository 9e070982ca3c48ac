/*
 * Abstract coroutine task base for file work, constructed with a null dispatcher argument.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.CoroutineTask;

public abstract class FileTask extends CoroutineTask {
	protected FileTask() {
		super(null);
	}
}
