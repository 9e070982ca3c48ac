/*
 * Stand-in for the radar tile service's account (login and password), which the project does not
 * hold. Both are null, so RadarAuthManager's login fails and the radar asks for no tiles; a test
 * or a local set-up may assign them.
 */
package credentials

object Credentials {
    @JvmField
    var login: String? = null

    @JvmField
    var password: String? = null
}
