package app.security

/**
 * Hides secrets (tokens) in log lines: only the first and last characters stay readable.
 */
object Redactor {
    fun redact(secret: String?): String {
        if (secret == null) return "null"
        if (secret.length <= 8) return "*".repeat(secret.length)
        return secret.take(4) + "…" + secret.takeLast(4)
    }
}
