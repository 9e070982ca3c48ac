/*
 * Keeps the loaded comment tree of one page and the sign-in state, talking to the comments server
 * by raw HTTP posts and gets and through a CommentoApiClient. Paged loads go through CommentsTask:
 * the call runs on a new thread, its result is posted back to the starting thread, and a
 * persistent finish listener then merges the page into the shared comments list and advances
 * nextPage. Sign-in chains newToken, a login GET and signedIn, which stores the token in a
 * companion field shared by every instance. Calls that need a token return null or false when none
 * is stored.
 */
package app.comments.repo

import app.commento.CommentoApiClient
import app.commento.CommentoUrls
import app.comments.BannedCommentersResponse
import app.comments.CommentData
import app.comments.CommenterInfo
import app.comments.CommentsPage
import app.comments.CookieInfo
import app.comments.SelfResponse
import app.comments.SimpleResponse
import app.comments.TokenResponse2
import app.http.HttpClientHolder
import comments.LogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The comments of one landscape page and the signed-in commenter, over the Commento API. Blocking
 * calls run on the caller's thread (the view model puts them on Dispatchers.IO); the tasks run
 * their call on a background thread and finish on the thread that started them. The commenter
 * token lives as long as the process, so every comments screen shares one sign-in.
 */
class CommentRepository {
    /** Dispatched when the signed-in commenter changes. */
    val signal = Signal<CommentRepository>()
    /**
     * Overwritten by each page load with the page's total count and moderator flag; holds defaults
     * until a page has loaded.
     */
    val limits = Limits()
    /**
     * Set by loadCommenterInfo and signedIn, cleared by signOut; it can be null while a token is
     * stored if the self call failed.
     */
    var commenterInfo: CommenterInfo? = null
        private set

    /** The page path of the last request, "/l/<shortId>". */
    var postName: String = ""
        private set

    /**
     * Created on first use.
     */
    private val client by lazy { CommentoApiClient() }
    /**
     * Shared list that page loads, sendComment and delete all change; getComments hands out this
     * same list, not a copy.
     */
    private val comments = mutableListOf<LogEntry>()
    /**
     * Index of the next page to request; stays 0 until the first page loads successfully.
     */
    private var nextPage = 0

    /**
     * Reads the process-wide token, so once any instance signs in this is true in every instance.
     */
    val isLogged: Boolean
        get() = commenterToken != null

    /**
     * Written by loadPage on the worker thread that runs a page call.
     */
    class Limits {
        var totalCount = 0
        var isModerator = false
    }

    /** A comments request; comments holds the page it loaded. */
    inner class CommentsTask(private val call: () -> List<LogEntry>?) : Task() {
        /**
         * Stays null until the call returns; also null after a failed call or an exception.
         */
        var comments: List<LogEntry>? = null

        override fun doStart() {
            // Captured on the starting thread so the result is posted back there, not handled on
            // the worker.
            val home = threadController
            Thread {
                // Any exception from the call counts as a failure, the same as a null result.
                val result = try {
                    call()
                } catch (e: Exception) {
                    null
                }
                home.post {
                    // Assigned before done or errorFinish, so finish listeners can read it.
                    comments = result
                    // An empty list is success and only null fails, which booleanTask relies on.
                    if (result == null) errorFinish(RsError("comments", "Comments not loaded")) else done()
                }
            }.start()
        }
    }

    /**
     * Maps true to an empty list (success) and false to null (error finish); the task is already
     * started when returned.
     */
    private fun booleanTask(call: () -> Boolean): Task = CommentsTask { if (call()) emptyList() else null }.also { it.start() }

    /**
     * The live internal list; later loads, posts and deletes change what the caller holds.
     */
    fun getComments(): List<LogEntry> = comments

    /**
     * Blocking; with no token it returns null and leaves commenterInfo as it was, otherwise it
     * overwrites commenterInfo, with null when the self call fails.
     */
    fun loadCommenterInfo(): CommenterInfo? {
        val token = commenterToken ?: return null
        val info = client.getSelf(token)?.getCommenter()
        commenterInfo = info
        return info
    }

    fun requestFirstComments(shortId: String): CommentsTask {
        // loadPage reads postName on the worker thread, so it is set before the task starts.
        postName = CommentoUrls.landscapeLink(shortId)
        val task = CommentsTask { loadPage(0) }
        task.onFinishSignal.addLambdaPersistent {
            // A failed load leaves the list and nextPage as they were; success replaces the list
            // with page 0 and sets nextPage to 1.
            val page = task.comments ?: return@addLambdaPersistent
            comments.clear()
            comments.addAll(page)
            nextPage = 1
        }
        task.start()
        return task
    }

    fun requestNextComments(shortId: String): CommentsTask {
        postName = CommentoUrls.landscapeLink(shortId)
        // Captured now, so the call loads this page even if nextPage changes meanwhile; on success
        // nextPage becomes page + 1, e.g. page 2 sets it to 3.
        val page = nextPage
        val task = CommentsTask { loadPage(page) }
        task.onFinishSignal.addLambdaPersistent {
            val entries = task.comments ?: return@addLambdaPersistent
            comments.addAll(entries)
            nextPage = page + 1
        }
        task.start()
        return task
    }

    /**
     * Blocking; sends the stored token or "anonymous" with the page path and number, updating
     * limits before the tree is built.
     */
    private fun loadPage(page: Int): List<LogEntry>? {
        val request = CookieInfo().apply {
            setCommenterToken(commenterToken ?: "anonymous")
            setPath(postName)
        }
        // The page number is added to the request's JSON, not set on the CookieInfo.
        val body = JsonObject(request.toJson() + ("page" to JsonPrimitive(page)))
        val json = post(CommentoUrls.rootListUrl(), body) ?: return null
        val result = CommentsPage.parse(json)
        limits.totalCount = result.getTotalComments()
        limits.isModerator = result.isModerator()
        return toEntries(result)
    }

    /**
     * The thread of the comment with the given hex: its root comment with all replies.
     */
    fun requestCommentLogs(shortId: String, hex: String): List<LogEntry>? {
        postName = CommentoUrls.landscapeLink(shortId)
        // Finds the thread's root hex first, then loads that root's subtree; either call returning
        // null gives null.
        val root = client.requestContext(hex)?.getRootParentHex() ?: return null
        val page = client.subTreeCommentList(commenterToken ?: "anonymous", postName, root) ?: return null
        return toEntries(page)
    }

    /**
     * The replies under the comment with the given hex.
     */
    fun requestCommentsByHex(postName: String, shortId: String, hex: String): List<LogEntry>? {
        // An empty postName falls back to the landscape path for shortId.
        val path = postName.ifEmpty { CommentoUrls.landscapeLink(shortId) }
        val page = client.subTreeCommentList(commenterToken ?: "anonymous", path, hex) ?: return null
        val entries = toEntries(page)
        // When exactly one top entry is labelled hex, its replies are returned instead of it;
        // otherwise the whole tree.
        return entries.singleOrNull { it.label == hex }?.children ?: entries
    }

    /**
     * Null without a token, on a failed call or a false success flag; the entry is built locally
     * with the device time, not read back.
     */
    fun sendComment(shortId: String, message: String, parentHex: String = "root"): LogEntry? {
        val token = commenterToken ?: return null
        val result = client.postComment(token, CommentoUrls.landscapeLink(shortId), message, parentHex) ?: return null
        if (!result.isSuccess()) return null
        val entry = LogEntry().apply {
            label = result.getCommentHex()
            this.message = message
            // Falls back to an empty CommenterInfo when commenter info was never loaded.
            author = commenterInfo ?: CommenterInfo()
            timeMillis = System.currentTimeMillis()
        }
        // The list that the comments screen shows takes the new entry: a comment at its top, a reply under its parent.
        if (parentHex == "root") comments.add(0, entry) else findEntry(comments, parentHex)?.addChild(entry)
        return entry
    }

    /**
     * Depth-first, checking a level before descending; null when absent, and sendComment then
     * returns the reply without adding it to the list.
     */
    private fun findEntry(entries: List<LogEntry>, hex: String): LogEntry? =
        entries.firstOrNull { it.label == hex } ?: entries.firstNotNullOfOrNull { findEntry(it.children, hex) }

    suspend fun delete(hex: String): Boolean {
        val token = commenterToken ?: return false
        // Any non-null response counts as deleted; the list removal runs back on the caller's
        // dispatcher.
        val ok = withContext(Dispatchers.IO) { client.deleteComment(token, hex) != null }
        if (ok) removeEntry(comments, hex)
        return ok
    }

    /**
     * Removes matches at this level; only if there are none does it descend into children held as
     * mutable lists, stopping at the first subtree with a match.
     */
    private fun removeEntry(entries: MutableList<LogEntry>, hex: String): Boolean {
        if (entries.removeAll { it.label == hex }) return true
        return entries.any { it.children is MutableList<LogEntry> && removeEntry(it.children as MutableList<LogEntry>, hex) }
    }

    fun requestBlock(commenterHex: String): Boolean {
        val token = commenterToken ?: return false
        // Sent with an empty reason; a null response counts as failure.
        return client.blockCommenter(token, commenterHex, "")?.isSuccess() == true
    }

    /** The commenters whom the signed-in commenter blocked; null when the request fails. */
    fun requestBlockedCommenters(): List<CommenterInfo>? {
        val token = commenterToken ?: return null
        val response = client.blockedCommenters(token) ?: return null
        return if (response.isSuccess()) response.getBlockedCommenters() else null
    }

    fun requestUnblock(commenterHex: String): Boolean {
        val token = commenterToken ?: return false
        return client.unblockCommenter(token, commenterHex)?.isSuccess() == true
    }

    /** The commenters whom the signed-in moderator banned; null when the request fails. */
    fun requestBannedCommenters(): List<CommenterInfo>? {
        val token = commenterToken ?: return null
        // Posted directly with only the token in the body, not through the API client.
        val json = post(CommentoUrls.bannedUrl(), JsonObject(mapOf("commenterToken" to JsonPrimitive(token)))) ?: return null
        val response = BannedCommentersResponse.parse(json)
        return if (response.isSuccess()) response.getBannedCommenters() else null
    }

    fun requestUnban(commenterHex: String): Boolean {
        val token = commenterToken ?: return false
        val body = JsonObject(mapOf("commenterToken" to JsonPrimitive(token), "commenterHex" to JsonPrimitive(commenterHex)))
        // False on a missing token, an HTTP failure or a false success flag.
        return post(CommentoUrls.unbanUrl(), body)?.let { SimpleResponse.parse(it).isSuccess() } == true
    }

    fun requestShadowBan(commenterHex: String): Task = booleanTask {
        // Without a token the post is still made, with an empty token string.
        val body = JsonObject(mapOf("commenterToken" to JsonPrimitive(commenterToken ?: ""), "commenterHex" to JsonPrimitive(commenterHex)))
        post(CommentoUrls.banUrl(), body)?.let { SimpleResponse.parse(it).isSuccess() } == true
    }

    /**
     * Signs in with a Google access token: a new commenter token is bound to the Google account.
     */
    fun signInWithGoogleToken(googleAccessToken: String): Task = booleanTask {
        // A fresh token is requested for each sign-in and stored only if the login GET succeeds
        // and the self call confirms it; any failure leaves the previous token in place.
        val token = newToken()
        token != null && get(CommentoUrls.googleLoginUrl(token, googleAccessToken)) && signedIn(token)
    }

    fun signInWithHuawei(idToken: String): Task = booleanTask {
        // Same chain as the Google sign-in, with the Huawei login URL.
        val token = newToken()
        token != null && get(CommentoUrls.huaweiLoginUrl(token, idToken)) && signedIn(token)
    }

    /**
     * Needs an existing token; after the name update it reloads commenterInfo, and the task fails
     * if that reload yields null.
     */
    fun signInSetName(name: String): Task = booleanTask {
        val token = commenterToken
        val body = JsonObject(mapOf("commenterToken" to JsonPrimitive(token ?: ""), "name" to JsonPrimitive(name)))
        token != null && post(CommentoUrls.updateNameUrl(), body)?.let { SimpleResponse.parse(it).isSuccess() } == true &&
            loadCommenterInfo() != null
    }

    fun updateCommenterInfo(shortId: String): Task {
        // Sets the page path before the background reload of commenterInfo.
        postName = CommentoUrls.landscapeLink(shortId)
        return booleanTask { loadCommenterInfo() != null }
    }

    /**
     * Runs on a task's worker thread; the token and commenter are stored only after a successful
     * self response.
     */
    private fun signedIn(token: String): Boolean {
        val self: SelfResponse = client.getSelf(token) ?: return false
        if (!self.isSuccess()) return false
        commenterToken = token
        commenterInfo = self.getCommenter()
        return true
    }

    private fun newToken(): String? {
        // Posts an empty JSON object; null on HTTP failure, otherwise whatever token the parser
        // yields.
        val json = post(CommentoUrls.newTokenUrl(), JsonObject(emptyMap())) ?: return null
        return TokenResponse2.parse(json).getCommenterToken()
    }

    fun signOut() {
        // Clears the token shared by all instances, then dispatches signal on the caller's thread.
        commenterToken = null
        commenterInfo = null
        signal.dispatch(this)
    }

    fun dispose() {
        // Clears only the loaded comments; token, commenterInfo, limits and nextPage stay.
        comments.clear()
    }

    private fun post(url: String, body: JsonObject): JsonObject? {
        // The body is sent as application/json; the result is the parsed response object or null.
        val request = Request.Builder().url(url)
            .post(JsonUtil.stringify(body).toRequestBody("application/json".toMediaType()))
        return execute(request)
    }

    /**
     * True only for a successful status with a body that parses to a JSON object.
     */
    private fun get(url: String): Boolean = execute(Request.Builder().url(url)) != null

    private fun execute(builder: Request.Builder): JsonObject? {
        // Runs synchronously on the current thread; network errors from OkHttp throw to the
        // caller, while a non-success status or a non-object body gives null.
        CommentoUrls.originHeaders().forEach { (name, value) -> builder.header(name, value) }
        // use closes the response on every return path.
        HttpClientHolder.client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) return null
            return JsonUtil.parse(response.body?.string()) as? JsonObject
        }
    }

    /**
     * The page's comments as a tree: comments whose parent is not on the page are its tops.
     */
    private fun toEntries(page: CommentsPage): List<LogEntry> {
        // Two passes let a reply find its parent wherever it appears on the page: first every
        // comment gets an entry by hex, then each is attached to its parent or made a top; e.g. B
        // (parent A) listed before A (parent root) still gives tops [A] with B under A.
        val commenters = page.getCommenters()
        val byHex = LinkedHashMap<String, LogEntry>()
        for (data in page.getComments()) {
            // A commenter missing from the map gives the anonymous author in toEntry.
            byHex[data.getCommentHex()] = toEntry(data, commenters[data.getCommenterHex()])
        }
        val tops = ArrayList<LogEntry>()
        for (data in page.getComments()) {
            val entry = byHex.getValue(data.getCommentHex())
            val parent = byHex[data.getParentHex()]
            if (parent == null) tops.add(entry) else parent.addChild(entry)
        }
        // Tops get level 1, their replies 2, and so on down the tree.
        setLevels(tops, 1)
        return tops
    }

    private fun setLevels(entries: List<LogEntry>, level: Int) {
        for (entry in entries) {
            entry.level = level
            setLevels(entry.children, level + 1)
        }
    }

    private fun toEntry(data: CommentData, author: CommenterInfo?): LogEntry = LogEntry().apply {
        label = data.getCommentHex()
        message = data.getMarkdown()
        this.author = author ?: CommenterInfo("anonymous")
        // pending takes the reply count reported by the server.
        pending = data.getRepliesCount()
        timeMillis = parseDate(data.getCreationDate())
    }

    /**
     * Parsed as UTC; an empty or unparsable text gives 0, and parse reads only the leading part
     * that fits the pattern.
     */
    private fun parseDate(text: String): Long {
        if (text.isEmpty()) return 0
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and page loads
        // run on worker threads.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(text)?.time ?: 0
        } catch (e: java.text.ParseException) {
            0
        }
    }

    companion object {
        /**
         * Volatile because signedIn writes it on task worker threads while other threads read it;
         * one value for every repository in the process.
         */
        @Volatile
        private var commenterToken: String? = null
    }
}
