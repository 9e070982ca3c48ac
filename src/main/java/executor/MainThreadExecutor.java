/*
 * Implements ExecutorProvider with two executors. The main one posts each command to a Handler
 * bound to the main Looper. The serial one is a SerialExecutor that wraps the executor given to
 * the constructor. executeOnMain and getMainExecutor both use the same main executor.
 */
package executor;

import serial.SerialExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements ExecutorProvider {
    /**
     * Bound to the main Looper, so a posted command is queued for the main thread and never runs
     * inline in the caller.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
    private final SerialExecutor serialExecutor;

    public MainThreadExecutor(Executor baseExecutor) {
        SerialExecutor serialExecutor = new SerialExecutor(baseExecutor);
        this.serialExecutor = serialExecutor;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnMain(Runnable action) {
        // Goes through the main-thread handler, so the action runs on the main thread.
        mainExecutor.execute(action);
    }

    @Override
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }
}
