package io2;

import java.io.Closeable;

import util.Throwables;

public final class Closeables {
    /**
     * Closes the closeable; does nothing when it is null. When err is not null, a failure
     * while closing is added to err as suppressed instead of being thrown.
     */
    public static final void closeWithSuppression(Closeable closeable, Throwable err) {
        // Any throwable from the block, checked or not, is rethrown unchanged via rethrow, so
        // callers need no throws clause.
        try {
            if (closeable == null) {
                return;
            }

            if (err == null) {
                closeable.close();
            } else {
                // With a primary error pending, a close failure must not replace it, so it is only
                // attached.
                try {
                    closeable.close();
                } catch (Throwable suppressedError) {
                    Throwables.addSuppressed(err, suppressedError);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
