package rallelix

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The radar tile server's endpoints: a password login that answers the token JSON
 * (token_type, expires_in, access_token), and one tile image per zoom, column, row, time and layer.
 */
interface RallelixWebService {
    @FormUrlEncoded
    @POST("auth/token")
    fun authenticate(@Field("username") login: String, @Field("password") password: String): Call<ResponseBody>?

    @GET("tiles/{z}/{x}/{y}.png")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Query("time") time: String,
        @Query("id") id: Int,
        @Header("Authorization") authorization: String,
    ): Call<ResponseBody>?
}
