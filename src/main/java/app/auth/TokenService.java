/*
 * Retrofit service that posts a string body to the relative "token" endpoint with caller-supplied
 * headers and returns a TokenResponse call.
 */
package app.auth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {

  @POST("token")
  Call<TokenResponse> requestToken(
      @HeaderMap Map<String, String> authorization,
      @Body String body
  );
}
