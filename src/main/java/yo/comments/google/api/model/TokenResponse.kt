package yo.comments.google.api.model

/**
 * The body of Google's OAuth token reply (see app.auth.GoogleWebClient); no field of it is read.
 */
class TokenResponse
