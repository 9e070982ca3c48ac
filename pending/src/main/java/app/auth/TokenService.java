package app.auth;

import java.util.Map;

import x4.j_2;
import x4.o_2;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {

  /**
   * Posts the body to the "token" path, with the map entries sent as headers.
   */
  @o_2("token")
  v4.b_2<TokenResponse> requestToken(
      @j_2 Map<String, String> authorization,
      @x4.a_2 String body
  );
}
