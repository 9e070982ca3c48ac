/*
 * Sends a command to the provider's serial executor, not its main one.
 */
package executor;

public final class ExecutorUtils {
    public static void executeSerially(ExecutorProvider provider, Runnable command) {
        provider.getSerialExecutor().execute(command);
    }
}
