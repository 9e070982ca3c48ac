package network

import app.http.HttpClientHolder
import okhttp3.OkHttpClient

object SearchItemCallback {
    /**
     * A client for the location search requests, built on the app's shared client (its
     * connections and host mapping), retrying on connection failure as asked.
     */
    @JvmStatic
    fun createClientBuilder(retryOnConnectionFailure: Boolean): OkHttpClient.Builder =
        HttpClientHolder.client.newBuilder().retryOnConnectionFailure(retryOnConnectionFailure)
}
