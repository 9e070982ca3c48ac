// Stand-in for Firebase App Indexing's Indexable: a named document at a URL.
package com.google.firebase.appindexing;

public interface Indexable {
    String getName();

    String getUrl();
}
