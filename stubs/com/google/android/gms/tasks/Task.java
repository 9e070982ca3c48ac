// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which the
// build cannot have: a result that completes once, successfully or with an exception, and calls its
// listeners on the main thread (or on the given executor) when it does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * The real Task is read-only and its result is set through a TaskCompletionSource; here the
     * task itself is completed, once, with setResult or setException.
     */
    public void setResult(TResult result) {
        finish(result, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult result, Exception e) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = e;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : listeners) r.run();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    private void whenComplete(Executor executor, Runnable action) {
        Runnable call = () -> executor.execute(action);
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return;
            }
        }
        call.run();
    }

    private static Executor mainExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        whenComplete(executor, () -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(mainExecutor(), listener);
    }

    /** The listener is dropped when the activity has finished by the time the task completes. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The real one removes the listener when the activity stops; here it is only skipped if
        // the activity is finishing or destroyed at completion.
        return addOnCompleteListener(mainExecutor(), task -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) listener.onComplete(task);
        });
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(mainExecutor(), () -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(mainExecutor(), () -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }
}
