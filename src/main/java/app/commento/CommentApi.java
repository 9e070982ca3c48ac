package app.commento;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;

public interface CommentApi {
    /**
     * The body is sent exactly as the caller's string, so any encoding of the request fields has
     * to happen before this call.
     */
    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(
        @Header("Origin") String origin,
        @Body String body);

    @POST("commenter/blockedCommenters")
    Call<String> blockedCommenters(
        @Header("Origin") String origin,
        @Body String body);

    @POST("commenter/self")
    Call<String> self(
        @Header("Origin") String origin,
        @Body String body);

    @POST("comment/new")
    Call<String> newComment(
        @Header("Origin") String origin,
        @Body String body);

    @POST("commenter/block")
    Call<String> blockCommenter(
        @Header("Origin") String origin,
        @Body String body);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(
        @Header("Origin") String origin,
        @Body String body);

    @POST("comment/context")
    Call<String> context(
        @Header("Origin") String origin,
        @Body String body);

    @POST("comment/delete")
    Call<String> deleteComment(
        @Header("Origin") String origin,
        @Body String body);

    // Bit 0 of the mask selects the default Origin header
    public static final class CommentApiDefaults {

        /**
         * With mask 1 or 3, whatever origin was passed is discarded. With mask 0 or 2, bit 0 is
         * clear, so the passed origin, even null, goes through unchanged.
         */
        public static Call<String> subTreeCommentList(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            // The check comes first, so a non-null trailing argument fails before the root domain
            // is read or any Call is built.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            // Only the request object is created here; nothing reaches the network until the
            // caller executes or enqueues the returned Call.
            return api.subTreeCommentList(origin, body);
        }

        /**
         * Works the same way as the other helpers: bit 0 picks the default origin, and the api
         * method receives the body untouched.
         */
        public static Call<String> blockedCommenters(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.blockedCommenters(origin, body);
        }

        public static Call<String> self(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.self(origin, body);
        }

        /**
         * As with the other helpers, an explicit origin is kept only when bit 0 of the mask is
         * clear.
         */
        public static Call<String> newComment(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.newComment(origin, body);
        }

        public static Call<String> blockCommenter(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.blockCommenter(origin, body);
        }

        public static Call<String> unblockCommenter(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }

            return api.unblockCommenter(origin, body);
        }

        public static Call<String> context(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.context(origin, body);
        }

        /**
         * Like every helper in this class, it returns the Call unexecuted, so the caller decides
         * whether to run it synchronously or asynchronously.
         */
        public static Call<String> deleteComment(
                CommentApi api, String origin, String body,
                int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            }

            if ((i & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.deleteComment(origin, body);
        }
    }
}
