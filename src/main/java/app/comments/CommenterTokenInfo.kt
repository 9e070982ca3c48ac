package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Wraps a commenter token as a value type. toJson sends the token under commenterToken, and equals
 * and hashCode depend only on the token string, so two instances with the same token match in sets
 * and as map keys.
 */
class CommenterTokenInfo(private val token: String) {
    fun toJson(): JsonObject {
        return JsonObject(mapOf("commenterToken" to JsonPrimitive(token)))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommenterTokenInfo) return false

        if (token != other.token) return false

        return true
    }

    override fun hashCode(): Int {
        return token.hashCode()
    }

    override fun toString(): String {
        return "CommenterTokenInfo(token=$token)"
    }
}
