/*
 * Builds a single-choice AlertDialog whose rows show an icon and a title for each DialogListItem,
 * and maps action ids to icon drawables. The adapter is an anonymous BaseAdapter over the given
 * array. A tap dismisses the dialog and passes the tapped item's id, not its position, to the
 * callback. Row icons come from actionToResource, so an item whose id has no mapping throws when
 * its row is drawn.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.res.DimenIds
import app.res.ServerInfoDrawables
import app.res.ServerInfoIds
import app.res.ServerInfoLayouts
import androidutils.IconLoader
import app.data.result.DialogListItem

object DialogFactory {
    @JvmStatic
    fun createDialog(activity: Activity, items: Array<DialogListItem>, callback: (Int) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // Passing -1 as the checked position leaves no row pre-selected.
        builder.setSingleChoiceItems(object: BaseAdapter() {
                override fun getCount(): Int {
                    return items.size
                }

                override fun getItem(position: Int): Any {
                    return items[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses the recycled row when the list offers one, and inflates the shared
                    // list-item layout only otherwise.
                    val view = convertView
                        ?: activity.layoutInflater.inflate(ServerInfoLayouts.listItem, parent, false)
                        ?: throw IllegalStateException("Required value was null.")
                    val item = getItem(position) as DialogListItem
                    view.requireViewById<ImageView>(ServerInfoIds.icon).setImageDrawable(
                        IconLoader.load(
                            parent.context,
                            actionToResource(item.id),
                            DimenIds.firstResId
                        )
                    )
                    view.requireViewById<TextView>(ServerInfoIds.title).text = item.title
                    return view
                }
            }, -1) { dialog, which ->
                onItemClick(callback, items, dialog, which)
            }

        return builder.create()
    }

    /**
     * Dismisses before calling back, so the callback runs while the dialog is already closing;
     * index is the tapped position and must lie within items.
     */
    private fun onItemClick(callback: (Int) -> Unit, items: Array<DialogListItem>, dialog: DialogInterface, index: Int) {
        dialog.dismiss()
        callback(items[index].id)
    }

    /**
     * Accepts only the nine listed ids; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    fun actionToResource(actionId: Int): Int {
        return when (actionId) {
            1 -> ServerInfoDrawables.actionIcon1
            2 -> ServerInfoDrawables.actionIcon2
            16 -> ServerInfoDrawables.actionIcon16
            256 -> ServerInfoDrawables.actionIcon256
            4096 -> ServerInfoDrawables.actionIcon4096
            65536 -> ServerInfoDrawables.actionIcon65536
            1048576 -> ServerInfoDrawables.actionIcon1048576
            16777216 -> ServerInfoDrawables.actionIcon16777216
            268435456 -> ServerInfoDrawables.actionIcon268435456
            else -> {
                throw IllegalArgumentException("Unknown action id")
            }
        }
    }
}
