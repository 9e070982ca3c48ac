/*
 * Unchecked exception carrying no message or cause, so callers need not declare it.
 */
package rs.lib.mp.animator;

public final class NoSuchPropertyException extends RuntimeException {
	public NoSuchPropertyException () {
	}
}
