/*
 * Groups the landscape storage settings: a storage access object that must be assigned before use,
 * and two policy objects with defaults that callers can replace. isSafAvailable and isEnabled both
 * just report YoStorage.isSafAvailable.
 */
package app.globals

import app.menu.DefaultPermissionPolicy
import app.menu.GrantingPermissionPolicy
import app.menu.PermissionManager
import app.menu.MenuOrientation
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object SafStorage {

    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess
    @JvmField
    var storageProvider: MenuOrientation = DefaultPermissionPolicy()
    @JvmField
    var storageMigrator: PermissionManager = GrantingPermissionPolicy()

    @JvmStatic
    fun isSafAvailable(): Boolean = YoStorage.isSafAvailable

    /** The photo editor's name: landscapes are stored through SAF, with no storage permission. */
    @JvmStatic
    fun isEnabled(): Boolean = isSafAvailable()
}
