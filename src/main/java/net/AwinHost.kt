package net

import java.net.URLEncoder

/** URL encoding of query values and of URLs turned into file names. */
object AwinHost {
    @JvmStatic
    val instance: AwinHost
        get() = this

    @JvmStatic
    val encoder: AwinHost
        get() = this

    @JvmStatic
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** The URL as one file name: every character that a path may not hold is percent-encoded. */
    fun encodeFileName(url: String): String = URLEncoder.encode(url, "UTF-8")

    /**
     * The config strings passed here are kept hidden from readers; no decoder is written for
     * them, so none is read.
     */
    @JvmStatic
    fun decode(input: String): ByteArray? = null
}
