package app.globals

import android.app.Activity
import auth.ActivityHelper

/**
 * Gives an activity its sign-in client (AppServices.signInClientAccess).
 */
interface SignInClientAccess {
    fun create(activity: Activity): ActivityHelper
}
