/*
 * Binds a SettingsMenu model to preferences inflated from layoutRes, matching each model node to a
 * preference by its id and keeping toggles and list notes in sync in both directions.
 * onLoadSettings inflates the layout, builds the menu and binds the items once. onResume refreshes
 * the nodes and binds them again, and onPause applies the options. Note listeners are tracked in
 * itemListeners, so each rebind unsubscribes the previous set before it adds new ones.
 */
package settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import debugmenu.SettingsMenu
import rs.lib.mp.event.EventListener
import yo.host.ui.options.CustomListPreference
import yo.lib.mp.model.YoModel
import app.model.Group
import app.model.Landmark
import app.model.Note
import app.model.Item
import app.model.Toggle

abstract class SettingsFragment(private val layoutRes: Int) : BaseSettingsFragment() {

    private val itemListeners = mutableListOf<ItemListener>()
    /**
     * The model is created lazily, so createModel first runs when getModel is called rather than
     * while the object is being constructed.
     */
    private val menuModel by lazy { createModel()}

    private fun disposeListeners() {
        itemListeners.forEach { it.unsubscribe() }
        itemListeners.clear()
    }

    private fun updateListPreference(listPreference: CustomListPreference, note: Note) {
        listPreference.title = note.title
        listPreference.dialogTitle = note.title
        // Entries and entryValues come from the same map in the same iteration order, so a value's
        // index also locates its label.
        listPreference.entries = note.attributes.values.toTypedArray()
        listPreference.entryValues = note.attributes.keys.toTypedArray()
        listPreference.value = note.valueChanged.value as String
        selectEntry(listPreference, note.valueChanged.value as String)
    }

    private fun selectEntry(pref: CustomListPreference, v: String) {
        // For example, entryValues [a, b] and v equal to b give index 1, so the summary becomes
        // entries[1]. A value that is not found leaves the summary as it was.
        val index = listOf(*pref.entryValues).indexOf(v)
        if (index != -1) {
            pref.summary = pref.entries[index]
        }
    }

    private fun bindItem(item: Item) {
        // This throws if the inflated layout has no preference whose key equals item.id.
        val preference: Preference = findPreference(item.id)!!

        // Only a Landmark can be hidden. Every other item is always shown.
        preference.isVisible = item !is Landmark || item.isVisible
        preference.isEnabled = item.isEnabled

        if (item is Landmark) {
            preference.title = item.title
            preference.summary = item.summary
            // Clicks are routed to this fragment only while the landmark is visible.
            preference.onPreferenceClickListener = if (item.isVisible) this else null
        }

        when (item) {
            is Toggle -> { val p = preference as SwitchPreferenceCompat
                p.isChecked = item.checkedChanged.value as Boolean
                // Returning true accepts the change, so the switch takes the new state after the
                // model is updated.
                p.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    item.checkedChanged.value = newValue as Boolean
                    true
                }
            }
            is Note -> { val p = preference as CustomListPreference
                p.value = (item.valueChanged.value as String)
                updateListPreference(p, item)

                // The listener refreshes the list when the model's value changes from elsewhere.
                // Tracking it lets disposeListeners remove it later.
                val listener = ItemValueListener(item, p)
                item.valueChanged.addListener(listener)
                itemListeners.add(listener)
                p.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    listener.suppressed = true
                    item.valueChanged.value = newValue as String
                    listener.suppressed = false
                    selectEntry(p, item.valueChanged.value as String)
                    true
                }
            }
        }

        bindItemExtras(preference, item)
    }

    protected open fun bindItemExtras(pref: Preference, item: Item) {
        // no-op
    }

    /**
     * The nodes are refreshed and the old listeners removed before binding, so repeated calls from
     * onResume do not stack listeners.
     */
    protected open fun rebuildItems() {
        val model = getModel()
        model.refreshNodes()
        disposeListeners()
        requireActivity().title = model.title

        for (node in model.nodes) {
            val groupPref = findPreference<Preference>(node.id)
            if (node is Group) {
                if (groupPref != null) {
                    groupPref.title = node.title
                    groupPref.isEnabled = node.isEnabled
                    // The group preference itself is hidden, but its children are still bound one
                    // by one below.
                    groupPref.isVisible = false
                }

                for (c in node.children) {
                    bindItem(c)
                }
            } else {
                // Any node that is not a Group must be an Item, or the cast throws.
                bindItem(node as Item)
            }
        }
    }

    /**
     * The base class calls this from onCreate only when the host activity is ready, so in that
     * case nothing is inflated or bound here.
     */
    protected override fun onLoadSettings(savedInstanceState: Bundle?) {
        addPreferencesFromResource(layoutRes)
        getModel().buildMenu()
        rebuildItems()

        if (YoModel.toForceFullScreenActivities) {
            val decor = requireActivity().window.decorView
            val flags = decor.systemUiVisibility
            decor.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeListeners()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen applies the model's options.
        getModel().applyOptions()
    }

    override fun onResume() {
        super.onResume()
        rebuildItems()
    }

    fun getModel(): SettingsMenu {
        return menuModel
    }

    abstract fun createModel(): SettingsMenu

    private inner class ItemValueListener(
        private val item: Item,
        private val preference: Preference
    ) : ItemListener(item) {
        var suppressed: Boolean = false

        override fun onEvent(e: String?) {
            // This skips the refresh while the preference's own change handler is writing the
            // value.
            if (suppressed) return
            updateListPreference(preference as CustomListPreference, item as Note)
        }

        override fun unsubscribe() {
            (item as Note).valueChanged.removeListener(this)
        }
    }

    abstract inner class ItemListener(item: Item) : EventListener<String?> {
        abstract override fun onEvent(e: String?)
        abstract fun unsubscribe()
    }

    /**
     * Every preference change is accepted by default, unlike the base class, which accepts none.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return true
    }
}
