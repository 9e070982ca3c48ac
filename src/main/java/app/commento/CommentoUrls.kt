/*
 * Builds the endpoint strings for a Commento API served at a commento subdomain of the current
 * root domain, plus the landscape site origin that requests send as their Origin header. Every API
 * path is appended to one base URL, so changing the scheme or the root domain moves all endpoints
 * together.
 */
package app.commento

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

object CommentoUrls {
    private const val originHeader = "Origin"
    private const val contentType = "application/json"

    fun originHeaders(): Map<String, String> = mutableMapOf(originHeader to landscapeUrl())

    fun googleLoginUrl(commenterToken: String, googleAccessToken: String) = "${googleCallbackUrl()}?commenterToken=${commenterToken}&googleAccessToken=$googleAccessToken"

    fun huaweiLoginUrl(commenterToken: String, huaweiIdToken: String) = "${huaweiCallbackUrl()}?commenterToken=${commenterToken}&idToken=$huaweiIdToken"

    /**
     * Recomputed on each call, so a change to YoModel.rootDomain shows up in later URLs; every
     * path appended to it relies on its trailing slash.
     */
    private fun apiBaseUrl() = "${YoServer.COMMENTO_URL_SCHEME}commento.${YoModel.rootDomain}/api/"

    private fun googleCallbackUrl() = "${apiBaseUrl()}oauth/yowindow/callback"

    private fun huaweiCallbackUrl() = "${apiBaseUrl()}oauth/yowindow/huawei_callback"

    fun banUrl() = "${apiBaseUrl()}commenter/ban"

    fun bannedUrl() = "${apiBaseUrl()}commenter/banned"

    fun newTokenUrl() = "${apiBaseUrl()}commenter/token/new"

    fun landscapeUrl() = "http" + "://landscape.${YoModel.rootDomain}"

    /**
     * Returns a path relative to the landscape site, with no host.
     */
    fun landscapeLink(shortLandscapeId: String) = "/l/$shortLandscapeId"

    fun rootListUrl() = "${apiBaseUrl()}comment/rootlist"

    fun selfUrl() = "${apiBaseUrl()}commenter/self"

    fun unbanUrl() = "${apiBaseUrl()}commenter/unban"

    fun updateNameUrl() = "${apiBaseUrl()}commenter/update-name"
}
