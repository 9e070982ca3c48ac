/*
 * Runs a sign-in flow through callbacks that the host sets. onSignIn hands the client's sign-in
 * intent to signInLauncher with request code RC_SIGN_IN, and onActivityResult reads the returned
 * result. An ID token goes straight to onTokenReceived; otherwise a server auth code is exchanged
 * for an access token on the IO dispatcher, in a job that cancelAccessTokenRequest can cancel.
 * Failures in that exchange reach SignInExceptionHandler, which turns loading off and reports a
 * null token. authClient must be set before onSignIn or a result arrives, since both paths use
 * checkNotNull.
 */
package comments

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.auth.google.GoogleAuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.Logger

class SignInViewModel : ViewModel() {
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onTokenReceived: ((String?) -> Unit)? = null
    var onSignOutCallback: (() -> Unit)? = null
    var signInLauncher: ((Intent, Int) -> Unit)? = null
    var onError: ((String, Int) -> Unit)? = null
    var authClient: GoogleAuthClient? = null


    private fun requestAccessToken(authCode: String) {
        Logger.logWithTag(TAG, "requestAccessToken:")
        // The Main dispatcher keeps every callback on the main thread; only the fetch itself moves
        // to IO.
        accessTokenJob = CoroutineScope(SignInExceptionHandler(this@SignInViewModel) + Dispatchers.Main).launch {
            onLoadingChanged?.invoke(true)
            val client = checkNotNull(authClient)
            val accessToken = withContext(Dispatchers.IO) {
                client.fetchAccessToken(authCode)
            }

            onLoadingChanged?.invoke(false)
            onTokenReceived?.invoke(accessToken)
        }
    }


    /**
     * Drops all host callbacks and the client once the view model is cleared, so no host
     * references are kept.
     */
    override fun onCleared() {
        signInLauncher = null
        onLoadingChanged = null
        onTokenReceived = null
        onSignOutCallback = null
        onError = null
        authClient = null
    }

    /**
     * Returns true for any RC_SIGN_IN result, even when data is null or no token came back, and
     * false for other request codes so the caller can handle them.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Logger.logWithTag(TAG, "onActivityResult: resultCode=" + resultCode)

        if (requestCode == RC_SIGN_IN) {
            if (data == null) {
                return true
            }

            val client = checkNotNull(authClient)
            val result = client.getSignInResultFromIntent(data)
            val idToken = result?.idToken
            Logger.logWithTag(TAG, "onActivityResult: received idToken " + (idToken != null))
            if (idToken != null) {
                onTokenReceived?.invoke(idToken)
                return true
            }

            val serverAuthCode = result?.serverAuthCode
            if (serverAuthCode != null) {
                requestAccessToken(serverAuthCode)
                return true
            }

            // failed to get tokens
            onError?.invoke("Sign In Error!", 1)
            return true
        }
        return false
    }

    fun onSignIn() {
        Logger.logWithTag(TAG, "onSignIn:")
        val client = checkNotNull(authClient)
        val signInIntent = client.getSignInIntent()
        signInLauncher?.invoke(signInIntent, RC_SIGN_IN)
    }

    fun onSignOut() {
        Logger.logWithTag(TAG, "onSignOut:")
        onLoadingChanged?.invoke(true)
        authClient?.signOut {
            onLoadingChanged?.invoke(false)
            onSignOutCallback?.invoke()
        }
    }

    fun cancelAccessTokenRequest() {
        accessTokenJob?.cancel()
        accessTokenJob = null
    }

    private var accessTokenJob: Job? = null

    companion object {
        private const val TAG = "SignInViewModel"
        private const val RC_SIGN_IN = 111
    }
}
