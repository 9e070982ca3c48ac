/*
 * Declares a source that supplies an OkHttp request body.
 */
package http;

public interface BodyProvider {
    public okhttp3.RequestBody getBody();
}
