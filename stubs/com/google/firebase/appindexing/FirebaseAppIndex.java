// Stand-in for Firebase App Indexing (Google's Firebase SDK cannot be had here): the index is kept
// on the device, by URL, as no search service is reachable.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance(Context context) {
        if (instance == null) instance = new FirebaseAppIndex();
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        synchronized (index) {
            for (Indexable item : indexables) index.put(item.getUrl(), item);
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
