/*
 * Shows a dialog fragment that lists the add-menu items held by the parent fragment's
 * PritaVanViewModel, each as a row with an icon and a title. createDialog first gets the view
 * model scoped to the parent fragment, then reads the menu items and builds a single-choice
 * AlertDialog around ItemChoiceAdapter. A tap dismisses the dialog and forwards the tapped item to
 * onAddMenuItemClick. Icons are chosen by item id through resourceForIndex, which the adapter
 * reaches through the companion's lookupResource.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseDialogFragment
import app.landscape.ui.LandscapeUiViewModelFactory
import app.pritavan.PritaVanViewModel
import app.res.DimenIds
import app.res.ServerInfoDrawables
import app.res.ServerInfoIds
import app.res.ServerInfoLayouts
import androidutils.IconLoader
import app.data.result.DialogListItem

class ItemChoiceDialog: BaseDialogFragment() {
    private lateinit var viewModel: PritaVanViewModel

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the parent fragment, so the dialog works with the view model of the screen
        // that opened it; this must run before the item lookup below.
        viewModel = ViewModelProvider(
            requireParentFragment(),
            LandscapeUiViewModelFactory.create(),
        ).get(PritaVanViewModel::class.java)

        val builder = AlertDialog.Builder(requireActivity())
        // Throws if the menu has no items array, so the dialog can only be created while the
        // add-menu state holds one.
        val items = viewModel.addMenuState.getValue().menu.items
            ?: throw IllegalStateException("Required value was null.")
        builder.setSingleChoiceItems(ItemChoiceAdapter(items, this), -1) { dialog, which ->
            onItemClick(this, items, dialog, which)
        }

        return builder.create()
    }

    /**
     * Maps only ids 0, 1 and 2; any other id throws Error rather than an Exception, so catch
     * blocks for Exception do not stop it.
     */
    private fun resourceForIndex(index: Int): Int {
        return when (index) {
            0 -> ServerInfoDrawables.choiceIcon0
            1 -> ServerInfoDrawables.choiceIcon1
            2 -> ServerInfoDrawables.choiceIcon2
            else -> throw Error("item $index unknown")
        }
    }

    companion object {
        private fun onItemClick(fragment: ItemChoiceDialog, items: Array<DialogListItem>, dialog: DialogInterface, index: Int) {
            dialog.dismiss()
            // viewModel is lateinit and is assigned in createDialog, which is also where this
            // click handler is registered.
            fragment.viewModel.onAddMenuItemClick(items[index])
        }

        fun lookupResource(fragment: ItemChoiceDialog, index: Int): Int {
            return fragment.resourceForIndex(index)
        }
    }

    private class ItemChoiceAdapter(val items: Array<DialogListItem>, private val fragment: ItemChoiceDialog): BaseAdapter() {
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
            val view = convertView
                ?: fragment.layoutInflater.inflate(ServerInfoLayouts.listItem, parent, false)
                ?: throw IllegalStateException("Required value was null.")
            val item = getItem(position) as DialogListItem
            view.requireViewById<ImageView>(ServerInfoIds.icon).setImageDrawable(
                IconLoader.load(
                    parent.context,
                    lookupResource(fragment, item.id),
                    DimenIds.firstResId
                )
            )
            view.requireViewById<TextView>(ServerInfoIds.title).text = item.title
            return view
        }
    }
}
