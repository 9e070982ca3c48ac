/*
 * Function object that builds a new AppOpenAdOwner on every invocation.
 */
package app.host

import yo.app.view.ads.AppOpenAdOwner

internal object AppOpenAdOwnerFactory : () -> AppOpenAdOwner {
    override fun invoke(): AppOpenAdOwner {
        return AppOpenAdOwner()
    }
}
