/*
 * Builds a dialog that lists surprise entries from the given adapter and reports the tapped row's
 * position to a callback.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import app.locale.Localizer
import yo.app.R

object SurpriseDialog {
    @JvmStatic
    fun showSurpriseDialog(
        activity: Activity,
        adapter: OverflowMenuAdapter,
        callback: (Int) -> Unit
    ): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = view.requireViewById<ListView>(R.id.list)
        list.adapter = adapter

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Surprises"))
        builder.setView(view)
        // The dialog is only created here; callers must call show() on the returned dialog.
        val result = builder.create()
        // A tap dismisses the dialog first and then passes the row position to the callback, for
        // example 0 for the first row.
        list.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                result.dismiss()
                callback.invoke(position)
            }

        return result
    }

    /**
     * Same result as showSurpriseDialog, offered as a second static entry point.
     */
    @JvmStatic
    fun create(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog =
        showSurpriseDialog(activity, adapter, callback)
}
