// Stand-in for Firebase App Indexing's user actions: records which actions are open on the device.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FirebaseUserActions {
    private static FirebaseUserActions instance;
    private final Set<Action> open = new HashSet<>();

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) instance = new FirebaseUserActions();
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        open.add(action);
        return done();
    }

    /** Ending an action that was not started fails. */
    public synchronized Task<Void> end(Action action) {
        Task<Void> task = new Task<>();
        if (open.remove(action)) task.setResult(null);
        else task.setException(new IllegalStateException("Action was not started"));
        return task;
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
