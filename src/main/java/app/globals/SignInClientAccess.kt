package app.globals

import android.app.Activity
import app.auth.google.GoogleAuthClient

/**
 * Gives an activity its sign-in client (AppServices.signInClientAccess).
 */
interface SignInClientAccess {
    fun create(activity: Activity): GoogleAuthClient?
}
