/*
 * Singleton whose enabled flag takes the value of DebugFlags.isDebug once, when the class is
 * initialized.
 */
package comments;

import app.common.DebugFlags;

public final class CommentsFlags {
    public static final CommentsFlags instance = new CommentsFlags();
    public static final boolean enabled = DebugFlags.isDebug;

    private CommentsFlags() {
    }
}
