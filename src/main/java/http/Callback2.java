/*
 * Receives the outcome of a queued Call: an IOException or an OkHttp response.
 */
package http;

import java.io.IOException;

import okhttp3.Response;

public interface Callback2  {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
