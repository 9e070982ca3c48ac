package app.task;

import rs.lib.mp.task.Task;

/**
 * Shared base for app tasks; it adds nothing beyond Task.
 */
public abstract class BaseTask extends Task {
}
