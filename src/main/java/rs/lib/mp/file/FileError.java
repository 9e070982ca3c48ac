/*
 * Immutable pair of a message and an RsError, both fixed at construction and accepted even when
 * null.
 */
package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileError {
	private final RsError error;
	private final String message;

public FileError (String message, RsError error) {
	this.message = message;
	this.error = error;
}

public final RsError getError () {
	return this.error;
}

public final String getMessage () {
	return this.message;
}
}
