/*
 * Checks the permissions contract. getSynchronousResult answers without launching a request only
 * when every requested permission is already granted. parseResult turns a returned intent into a
 * map from each permission to whether it was granted.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PermissionsContractTest {
    private val contract = PermissionsContract()
    private val context = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

    @Test
    fun requestIsSkippedOnlyWhenEveryPermissionIsGranted() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With only location granted the answer is null, so a request would still be launched.
        assertNull(contract.getSynchronousResult(context, permissions))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val result = contract.getSynchronousResult(context, permissions)!!.value
        assertEquals(mapOf(permissions[0] to true, permissions[1] to true), result)
        // An empty request counts as fully granted and yields a non-null, empty map.
        assertTrue(contract.getSynchronousResult(context, emptyArray())!!.value.isEmpty())
    }

    @Test
    fun resultPairsEachPermissionWithItsGrant() {
        // The grant results sit under the androidx extra key in the same order as the permissions,
        // so index 0 pairs with location and index 1 with camera.
        val data = PermissionsContract.createRequestIntent(permissions)
            .putExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
            )
        assertEquals(mapOf(permissions[0] to true, permissions[1] to false), contract.parseResult(Activity.RESULT_OK, data))
        // A cancelled result or an intent without the extras gives an empty map, not a failure.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, data).isEmpty())
        assertTrue(contract.parseResult(Activity.RESULT_OK, Intent()).isEmpty())
    }
}
