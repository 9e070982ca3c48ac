/*
 * Mirrors an ActionModeState onto the activity's support action mode bar. update() stores the
 * state and then does one of three things: it finishes the bar when the state is inactive, starts
 * it when none is shown, or invalidates it so onPrepareActionMode rebuilds the menu from the new
 * state's actions. Item clicks and the bar's destruction go to the listener, while stop() closes
 * the bar without telling it.
 */
package actionmode

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.pritavan.ActionModeState

/**
 * Shows an ActionModeState as the activity's action mode bar: started while the state is active,
 * its menu made of the state's actions, finished when the state turns inactive.
 */
open class ActionModelStatUiController(private val activity: AppCompatActivity) {
    var listener: ActionModelStatUiListener? = null
    private var mode: ActionMode? = null
    private var state = ActionModeState(false)

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Prepare runs when the bar starts and again on each invalidate, so the old items are
            // dropped before the current state's actions are added.
            menu.clear()
            for (action in state.actions) {
                val item = menu.add(0, action.id, 0, action.title)
                item.setShowAsAction(if (action.alwaysShown) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            listener?.onItemClick(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            this@ActionModelStatUiController.mode = null
            listener?.onStop()
        }
    }

    fun update(state: ActionModeState) {
        this.state = state
        val current = mode
        if (!state.isActive) {
            // mode is not cleared here, because onDestroyActionMode does that when the bar
            // finishes and also tells the listener onStop.
            current?.finish()
            return
        }
        if (current == null) {
            mode = activity.startSupportActionMode(callback)
        } else {
            current.invalidate()
        }
    }

    /**
     * Closes the bar without telling the listener.
     */
    fun stop() {
        val current = mode ?: return
        mode = null
        val l = listener
        listener = null
        // finish() leads to onDestroyActionMode, which finds no listener and so skips onStop. The
        // listener is put back afterwards for later bars.
        current.finish()
        listener = l
    }
}
