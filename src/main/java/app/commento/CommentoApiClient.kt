/*
 * Wraps the comment server's HTTP API in blocking calls that each return a parsed response, or
 * null on failure. Each method fills a request object, turns it into a JSON string and passes it
 * to a CommentApi.CommentApiDefaults helper together with the shared webService. It then runs the
 * call synchronously on the calling thread with execute() and logs the status code. A non-2xx
 * status logs the error body and returns null. A 2xx body is read as a String, parsed into a
 * JsonObject and handed to the matching response type's parse. The only state is webService, which
 * is built once in init and reused by every method.
 */
package app.commento

import app.comments.ApiResponse
import app.comments.BlockedCommentersResponse
import app.comments.CommentActionRequest
import app.comments.CommentHexRequest
import app.comments.CommentStateResponse
import app.comments.CommentTokenRequest
import app.comments.CommentsPage
import app.comments.CommenterTokenInfo
import app.comments.MessageResponse
import app.comments.NewCommentRequest
import app.comments.RootParentResponse
import app.comments.SelfResponse
import app.comments.SimpleResponse
import app.comments.SubTreeCommentRequest
import app.comments.TokenRequest
import app.http.HttpClientHolder
import app.locale.Localizer
import app.log.Logger
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class CommentoApiClient {

    /**
     * Retrofit proxy for CommentApi, created in init from one shared HTTP client. It has no
     * per-call state, so any method may be called in any order.
     */
    private val webService: CommentApi

    init {
        // This Json instance is used only by the kotlinx converter. It skips response fields the
        // target types don't declare and accepts relaxed JSON syntax instead of failing.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val contentType = "application/json".toMediaType()
        // Retrofit tries converter factories in the order they are added, so the scalars factory
        // claims String request and response bodies as raw text first. The kotlinx converter is
        // used only for types that factory declines. The base URL is the YoServer scheme constant,
        // the "commento." subdomain of the model's root domain, and "/api/"; the trailing slash is
        // what lets relative endpoint paths resolve under /api/.
        webService = Retrofit.Builder()
            .client(HttpClientHolder.client)
            .baseUrl(YoServer.COMMENTO_URL_SCHEME + "commento.${YoModel.rootDomain}/api/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
            .create(CommentApi::class.java)
    }

    /**
     * Returns the commenter profile for a token. It returns null on a non-2xx status, an empty
     * body or a SerializationException. Network IOExceptions from execute() and a
     * ClassCastException from a non-object body are not caught, so they reach the caller.
     */
    fun getSelf(token: String): SelfResponse? {
        val selfRequest = CommenterTokenInfo(token).toJson()
        val json = JsonUtil.stringify(selfRequest)
        var result: SelfResponse? = null
        // The arguments after webService (null, json, 1, null) are the same in every method here;
        // only the helper and the JSON payload change.
        val response = CommentApi.CommentApiDefaults.self(webService, null, json, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "self: response code=${response.code()}");
        if (!response.isSuccessful) {
            // string() reads and consumes the error stream, so the error body can be logged only
            // once per response.
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "self: error ${it.string()}");
            }
            return null
        }
        try {
            // The body is cast to String because the scalars converter yields text. The elvis
            // return makes a 2xx response with no body count as no result.
            val data = response.body() as String? ?: return null
            val jsonElement = JsonUtil.parse(data)
            result = SelfResponse.parse(jsonElement as JsonObject)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "self: error parsing response");
        }
        return result
    }

    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String,
    ): CommentStateResponse? {
        val request = NewCommentRequest().apply {
            // checkNotNull throws IllegalStateException when Localizer has no locale, so a locale
            // must be set before a comment can be posted.
            setLang(Localizer.getLanguage(checkNotNull(Localizer.getLocale())))
            setCommenterToken(token)
            setPath(path)
            setMarkdown(comment)
            setParentHex(parentCommentHex)
        }
        val jsonObject = request.toJson()
        val jsonString = JsonUtil.stringify(jsonObject)
        val response = CommentApi.CommentApiDefaults.newComment(webService, null, jsonString, 1, null).execute()
        var data: CommentStateResponse? = null
        Logger.logWithTag("CommentoWebClient", "self: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "self: error ${it.string()}");
            }
            return null
        }
        try {
            val jsonContent = response?.body() as String? ?: return null
            val jsonObject = JsonUtil.parse(jsonContent)
            data = CommentStateResponse.parse(jsonObject as JsonObject)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "postComment: error parsing response");
        }
        return data
    }

    fun subTreeCommentList(token: String, path: String, parentHex: String): CommentsPage? {
        val request = SubTreeCommentRequest().apply {
            setCommenterToken(token)
            setPath(path)
            setParentHex(parentHex)
        }
        val json = JsonUtil.stringify(request.toJson())
        val response = CommentApi.CommentApiDefaults.subTreeCommentList(webService, null, json, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "subTreeCommentList: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "subTreeCommentList: error ${it.string()}");
            }
            return null
        }
        var page: CommentsPage? = null
        try {
            // Because let is inline, the return null inside the lambda exits subTreeCommentList
            // itself, not just the lambda. A null body skips the lambda, so page stays null.
            response.body()?.let { result ->
                val jsonString = result as String? ?: return null
                val jsonElement = JsonUtil.parse(jsonString)
                page = CommentsPage.parse(jsonElement as JsonObject)
            }
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "subTreeCommentList: error parsing response");
        }
        return page
    }

    fun requestContext(commentHex: String) : RootParentResponse? {
        val request = CommentHexRequest().apply { setCommentHex(commentHex) }
        val json = JsonUtil.stringify(request.toJson())
        val response = CommentApi.CommentApiDefaults.context(webService, null, json, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "requestContext: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "requestContext: error ${it.string()}");
            }
            return null
        }
        // This variable holds the parsed RootParentResponse despite its name; it stays null if
        // parsing throws.
        var jsonElement: RootParentResponse? = null
        try {
            val result = response?.body() as String? ?: return null
            jsonElement = RootParentResponse.parse(JsonUtil.parse(result) as JsonObject)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "requestContext: error parsing response");
        }
        return jsonElement
    }

    fun deleteComment(token: String, commentHex: String): MessageResponse? {
        val json = CommentTokenRequest().apply {
            setCommenterToken(token)
            setCommentHex(commentHex)
        }
        val jsonObject = JsonUtil.stringify(json.toJson())
        val response = CommentApi.CommentApiDefaults.deleteComment(webService, null, jsonObject, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "deleteComment: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "deleteComment: error ${it.string()}");
            }
            return null
        }
        try {
            // On success the parsed value is returned from inside try, so the trailing return null
            // is reached only after a caught SerializationException.
            val result = response?.body() as String? ?: return null
            val jsonElement = JsonUtil.parse(result) as JsonObject
            return MessageResponse.parse(jsonElement)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "deleteComment: error parsing response");
        }
        return null
    }

    fun blockedCommenters(token: String): BlockedCommentersResponse? {
        val json = TokenRequest().apply {
            setCommenterToken(token)
        }
        val jsonString = JsonUtil.stringify(json.toJson())
        val response = CommentApi.CommentApiDefaults.blockedCommenters(webService, null, jsonString, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "blockedCommenters: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "blockedCommenters: error ${it.string()}");
            }
            return null
        }
        try {
            val result = response?.body() as String? ?: return null
            val jsonElement = JsonUtil.parse(result) as JsonObject
            return BlockedCommentersResponse.parse(jsonElement)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "deleteComment: error parsing response");
        }
        return null
    }

    fun unblockCommenter(token: String, commenterHex: String): ApiResponse? {
        // Unblocking sends only the token and commenterHex. blockCommenter uses the same request
        // type and also sets commentHex.
        val json = CommentActionRequest().apply {
            setCommenterToken(token)
            setCommenterHex(commenterHex)
        }
        val jsonObject = JsonUtil.stringify(json.toJson())
        val response = CommentApi.CommentApiDefaults.unblockCommenter(webService, null, jsonObject, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "unblockCommenter: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "unblockCommenter: error ${it.string()}");
            }
            return null
        }
        try {
            val result = response?.body() as String? ?: return null
            val jsonElement = JsonUtil.parse(result) as JsonObject
            return ApiResponse.parse(jsonElement)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "deleteComment: error parsing response");
        }
        return null
    }

    fun blockCommenter(token: String, commenterHex: String, commentHex: String): SimpleResponse? {
        val json = CommentActionRequest().apply {
            setCommenterToken(token);
            setCommenterHex(commenterHex);
            setCommentHex(commentHex);
        }
        val jsonString = JsonUtil.stringify(json.toJson())
        val response = CommentApi.CommentApiDefaults.blockCommenter(webService, null, jsonString, 1, null).execute()
        Logger.logWithTag("CommentoWebClient", "blockCommenter: response code=${response.code()}");
        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Logger.logWithTag("CommentoWebClient", "blockCommenter: error ${it.string()}");
            }
            return null
        }
        try {
            val result = response?.body() as String? ?: return null
            val jsonElement = JsonUtil.parse(result) as JsonObject
            return SimpleResponse.parse(jsonElement)
        } catch (e: SerializationException){
            Logger.log("CommentoWebClient", "deleteComment: error parsing response");
        }
        return null
    }
}
