// Stand-in for Google Sign-In (the Play services auth library cannot be had here).
// The sign-in screen is whatever activity answers ACTION_SIGN_IN; its result intent carries the
// tokens as extras ("idToken", "serverAuthCode"). With no Google token server, a server auth code
// cannot be exchanged: fetchAccessToken answers null, as a failed exchange does.
package app.auth.google

import android.app.Activity
import android.content.Intent

class GoogleAuthClient(private val activity: Activity) {

    class SignInResult(val idToken: String?, val serverAuthCode: String?)

    fun getSignInIntent(): Intent = Intent(ACTION_SIGN_IN).setPackage(activity.packageName)

    fun getSignInResultFromIntent(data: Intent): SignInResult? {
        val idToken = data.getStringExtra("idToken")
        val serverAuthCode = data.getStringExtra("serverAuthCode")
        if (idToken == null && serverAuthCode == null) return null
        return SignInResult(idToken, serverAuthCode)
    }

    fun fetchAccessToken(authCode: String): String? = null

    fun signOut(onComplete: () -> Unit) {
        onComplete()
    }

    companion object {
        const val ACTION_SIGN_IN = "app.auth.google.SIGN_IN"
    }
}
