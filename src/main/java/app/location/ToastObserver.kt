/*
 * Function object that shows a toast for each non-null permission dialog result. The toast uses
 * the result's message, and ToastUtil picks the duration from the dismissible flag. Null results
 * are ignored.
 */
package app.location

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.data.result.PermissionDialogResult
import toast.ToastUtil

private class ToastObserver(private val activity: AppCompatActivity) : (PermissionDialogResult?) -> Unit {
  override fun invoke(p1: PermissionDialogResult?) {
    if (p1 != null) showToast(p1)
  }

  private fun showToast(result: PermissionDialogResult) {
    val toast = Toast.makeText(
      activity,
      result.message,
      ToastUtil.getDuration(result.dismissible)
    )
    toast.show()
  }
}
