package appcommon

import app.menu.StorageAccessReason

/**
 * A request to run the photo flow's storage setup, for the reason it names.
 */
interface PhotoFlowRequest {
    val reason: StorageAccessReason
}
