/*
 * An Executor that can also report whether it is on the main thread.
 */
package executor;

import java.util.concurrent.Executor;

public interface GuardedExecutor extends Executor {
    boolean isOnMainThread();
}
