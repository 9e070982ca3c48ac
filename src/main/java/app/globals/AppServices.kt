/*
 * Holds process-wide services as static fields. Each lateinit field must be assigned before it is
 * first read, or Kotlin throws UninitializedPropertyAccessException; session alone may stay null.
 */
package app.globals

import android.annotation.SuppressLint
import maps.MapFactory
import session.Session
import yo.lib.mp.model.landscape.saf.LandscapeStorage

object AppServices {
    @JvmStatic
    lateinit var dynamicLinks: DynamicLinks
    @JvmStatic
    var session : Session? = null
    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var landscapeStorage: LandscapeStorage
    @JvmStatic
    lateinit var mapFactory : MapFactory
    @JvmStatic
    lateinit var signInClientAccess: SignInClientAccess
    @JvmStatic
    lateinit var fileProviderAuthority: String
}
