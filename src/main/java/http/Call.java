/*
 * Declares an HTTP call over OkHttp requests that can be cancelled, executed synchronously or
 * queued with a callback, plus a factory.
 */
package http;

import okhttp3.Request;
import okhttp3.Response;

public interface Call extends Cloneable {

    interface Factory {
        Call newCall(Request request);
    }

    Request request();

    void cancel();

    boolean f();

    Response execute();

    void enqueue(Callback2 callback);
}
