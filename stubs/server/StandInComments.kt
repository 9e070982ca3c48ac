/*
 * Stand-in for the comments server (the Commento API under commento.<root domain>/api/), served by
 * StandInServer for requests to the commento. host. It keeps commenters and comments in memory:
 * commenter tokens, sign-in through the app's OAuth callbacks (the sign-in service itself is a
 * stand-in: any access token makes a commenter), pages of root comments, reply trees, posting,
 * deleting one's own comments, blocking and banning commenters.
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicLong

class StandInComments(private val clock: () -> Long) {
    class Commenter(val hex: String, var name: String, val moderator: Boolean = false) {
        val blocked = mutableSetOf<String>()
    }

    class Comment(val hex: String, val path: String, val parentHex: String, val commenterHex: String, val markdown: String, val time: Long)

    private val ids = AtomicLong(1)
    private val tokens = mutableMapOf<String, String?>() // commenter token -> commenter hex, null until signed in
    private val commenters = mutableMapOf<String, Commenter>()
    private val comments = mutableListOf<Comment>()
    private val banned = mutableSetOf<String>()

    private fun newHex(prefix: String) = prefix + java.lang.Long.toHexString(ids.getAndIncrement()).padStart(8, '0')

    /** Adds a commenter with a signed-in token; returns the token. */
    @Synchronized
    fun addCommenter(name: String): String {
        val commenter = Commenter(newHex("c"), name)
        commenters[commenter.hex] = commenter
        val token = newHex("t")
        tokens[token] = commenter.hex
        return token
    }

    /** Posts a comment as the commenter of the token; returns its hex, or null for a bad token. */
    @Synchronized
    fun addComment(token: String, path: String, markdown: String, parentHex: String = "root"): String? {
        val commenterHex = tokens[token] ?: return null
        if (parentHex != "root" && comments.none { it.hex == parentHex }) return null
        val comment = Comment(newHex("m"), path, parentHex, commenterHex, markdown, clock())
        comments.add(comment)
        return comment.hex
    }

    /** Answers one API call: status code and JSON body. */
    @Synchronized
    fun handle(endpoint: String, query: Map<String, String>, body: JsonObject): Pair<Int, String> {
        val commenter = body.string("commenterToken")?.let { tokens[it] }?.let { commenters[it] }
        return when (endpoint) {
            "commenter/token/new" -> {
                val token = newHex("t")
                tokens[token] = null
                ok("commenterToken" to JsonPrimitive(token))
            }
            "oauth/yowindow/callback", "oauth/yowindow/huawei_callback" -> {
                val token = query["commenterToken"]
                val accessToken = query["googleAccessToken"] ?: query["idToken"]
                if (token == null || !tokens.containsKey(token) || accessToken.isNullOrEmpty()) return fail(401, "invalid token")
                // The name is "User " plus the access token's first six characters, and an
                // existing commenter with that name is reused, so access tokens that share a
                // prefix sign in as one commenter. Commento takes the name from the provider's
                // profile instead.
                val name = "User " + accessToken.take(6)
                val existing = commenters.values.firstOrNull { it.name == name }
                val signedIn = existing ?: Commenter(newHex("c"), name).also { commenters[it.hex] = it }
                tokens[token] = signedIn.hex
                ok()
            }
            "commenter/self" -> if (commenter == null) fail(401, "not signed in") else ok("commenter" to commenterJson(commenter))
            "commenter/update-name" -> {
                val name = body.string("name")
                if (commenter == null || name.isNullOrBlank()) return fail(400, "bad request")
                commenter.name = name
                ok()
            }
            "comment/rootlist" -> {
                val path = body.string("path") ?: return fail(400, "no path")
                val page = body.int("page") ?: 0
                val roots = visible(commenter).filter { it.path == path && it.parentHex == "root" }.sortedByDescending { it.time }
                val pageRoots = roots.drop(page * PAGE_SIZE).take(PAGE_SIZE)
                pageJson(pageRoots, commenter, "totalComments" to JsonPrimitive(roots.size), "page" to JsonPrimitive(page))
            }
            "comment/subtreelist" -> {
                val parentHex = body.string("parentHex") ?: return fail(400, "no parentHex")
                val parent = comments.firstOrNull { it.hex == parentHex } ?: return fail(404, "no comment $parentHex")
                pageJson(listOf(parent) + descendants(parentHex, commenter), commenter)
            }
            "comment/context" -> {
                var comment = comments.firstOrNull { it.hex == body.string("commentHex") } ?: return fail(404, "no comment")
                while (comment.parentHex != "root") comment = comments.first { it.hex == comment.parentHex }
                val root = comment
                val position = comments.filter { it.path == root.path && it.parentHex == "root" }.sortedByDescending { it.time }.indexOf(root)
                ok("rootParentHex" to JsonPrimitive(root.hex), "rootParentPosition" to JsonPrimitive(position))
            }
            "comment/new" -> {
                val token = body.string("commenterToken") ?: return fail(401, "not signed in")
                val markdown = body.string("markdown")
                if (commenter == null || markdown.isNullOrBlank()) return fail(400, "bad request")
                val hex = addComment(token, body.string("path") ?: "", markdown, body.string("parentHex") ?: "root")
                    ?: return fail(404, "no parent comment")
                // The state is always approved here, unlike Commento, which can answer unapproved
                // or flagged when the domain requires moderation or its spam check flags the
                // comment. The html is the markdown text wrapped in a paragraph, not rendered
                // Markdown.
                ok("commentHex" to JsonPrimitive(hex), "state" to JsonPrimitive("approved"), "html" to JsonPrimitive("<p>$markdown</p>"))
            }
            "comment/delete" -> {
                val comment = comments.firstOrNull { it.hex == body.string("commentHex") } ?: return fail(404, "no comment")
                if (commenter == null || (comment.commenterHex != commenter.hex && !commenter.moderator)) return fail(403, "not allowed")
                comments.removeAll { it.hex == comment.hex || it.hex in descendants(comment.hex, null).map { d -> d.hex } }
                ok("message" to JsonPrimitive("deleted"))
            }
            "commenter/block", "commenter/unblock" -> {
                val hex = body.string("commenterHex")
                if (commenter == null || hex == null || !commenters.containsKey(hex)) return fail(400, "bad request")
                if (endpoint == "commenter/block") commenter.blocked.add(hex) else commenter.blocked.remove(hex)
                ok()
            }
            "commenter/blockedCommenters" -> {
                if (commenter == null) return fail(401, "not signed in")
                ok("blockedCommenters" to JsonArray(commenter.blocked.mapNotNull { commenters[it] }.map { commenterJson(it) }))
            }
            "commenter/ban", "commenter/unban" -> {
                val hex = body.string("commenterHex")
                if (commenter == null || !commenter.moderator || hex == null) return fail(403, "not allowed")
                if (endpoint == "commenter/ban") banned.add(hex) else banned.remove(hex)
                ok()
            }
            "commenter/banned" -> {
                if (commenter == null || !commenter.moderator) return fail(403, "not allowed")
                ok("bannedCommenters" to JsonArray(banned.mapNotNull { commenters[it] }.map { commenterJson(it) }))
            }
            else -> fail(404, "no endpoint $endpoint")
        }
    }

    /** Comments the viewer may see: banned commenters' only to themselves, blocked ones' not at all. */
    private fun visible(viewer: Commenter?): List<Comment> = comments.filter {
        (it.commenterHex !in banned || it.commenterHex == viewer?.hex) && it.commenterHex !in (viewer?.blocked ?: emptySet<String>())
    }

    private fun descendants(hex: String, viewer: Commenter?): List<Comment> {
        val all = visible(viewer)
        val result = mutableListOf<Comment>()
        var level = all.filter { it.parentHex == hex }
        while (level.isNotEmpty()) {
            result.addAll(level)
            val hexes = level.map { it.hex }.toSet()
            level = all.filter { it.parentHex in hexes }
        }
        return result
    }

    private fun pageJson(list: List<Comment>, viewer: Commenter?, vararg extra: Pair<String, JsonElement>): Pair<Int, String> {
        // Score and direction are fixed at 0 and deleted at false, whereas Commento reports each
        // comment's votes and the viewer's own vote.
        val commentsJson = list.map { c ->
            JsonObject(mapOf(
                "commentHex" to JsonPrimitive(c.hex), "commenterHex" to JsonPrimitive(c.commenterHex),
                "parentHex" to JsonPrimitive(c.parentHex), "markdown" to JsonPrimitive(c.markdown),
                "html" to JsonPrimitive("<p>${c.markdown}</p>"),
                "creationDate" to JsonPrimitive(Instant.ofEpochMilli(c.time).truncatedTo(ChronoUnit.SECONDS).toString().removeSuffix("Z")),
                "repliesCount" to JsonPrimitive(comments.count { it.parentHex == c.hex }),
                "score" to JsonPrimitive(0), "direction" to JsonPrimitive(0), "deleted" to JsonPrimitive(false),
            ))
        }
        val authors = list.map { it.commenterHex }.toSet().mapNotNull { commenters[it] }.associate { it.hex to commenterJson(it) }
        return ok("comments" to JsonArray(commentsJson), "commenters" to JsonObject(authors),
            "isModerator" to JsonPrimitive(viewer?.moderator ?: false), *extra)
    }

    private fun commenterJson(c: Commenter) = JsonObject(mapOf(
        "commenterHex" to JsonPrimitive(c.hex), "name" to JsonPrimitive(c.name), "isModerator" to JsonPrimitive(c.moderator),
    ))

    private fun ok(vararg fields: Pair<String, JsonElement>): Pair<Int, String> =
        200 to JsonObject(mapOf("success" to JsonPrimitive(true)) + fields).toString()

    private fun fail(code: Int, message: String): Pair<Int, String> =
        code to JsonObject(mapOf("success" to JsonPrimitive(false), "message" to JsonPrimitive(message))).toString()

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    companion object {
        const val PAGE_SIZE = 10
    }
}
