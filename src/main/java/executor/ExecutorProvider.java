/*
 * Contract for a main-thread executor, a serial executor and a main-thread runner.
 */
package executor;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
    Executor getMainExecutor();

    GuardedExecutor getSerialExecutor();

    void executeOnMain(Runnable action);
}
