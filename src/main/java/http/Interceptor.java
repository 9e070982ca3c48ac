/*
 * Declares a request interceptor whose chain exposes the request, a way to proceed, the call and a
 * body provider.
 */
package http;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
    Response intercept(Chain chain);


    interface Chain {

        Request request();

        Response  proceed(Request request);

        BodyProvider connection();

        Call call();
    }
}
