/*
 * Abstract Task subclass that adds no members of its own.
 */
package rs.lib.mp.task;

public abstract class BaseTask extends Task {
}
