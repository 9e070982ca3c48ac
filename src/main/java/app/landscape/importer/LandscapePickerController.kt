package app.landscape.importer

import app.pritavan.LandscapeLocationState
import app.locale.Localizer
import ui.DeleteDialogRequest
import app.data.result.DialogListItem
import rs.lib.mp.event.ValueSignal

/**
 * Stores landscape location picker state without owning Android UI components.
 */
class LandscapePickerController {
    var geoLocationEnabled: Boolean = false

    /**
     * Whether the last apply or revert moved the selected index.
     */
    var changed: Boolean = false

    var selectionApplied: Boolean = false

    /**
     * 0 picks the location name; any other value picks the second option.
     */
    private var selectedIndex: Int = 0

    private var pendingCallback: (() -> Unit)? = null

    var locationName: String = ""

    val locationEvent: ValueSignal<LandscapeLocationState> = ValueSignal(LandscapeLocationState())

    val selectionEvent: ValueSignal<DeleteDialogRequest> = ValueSignal(
        DeleteDialogRequest(false)
    )

    fun stop() {
        locationEvent.clear2()
        selectionEvent.clear2()
        pendingCallback = null
    }

    fun complete() {
        sendState()
        pendingCallback = null
    }

    /**
     * changed compares which with the index saved in the request at startSelection. For example, a
     * request index of 0 and which = 1 give changed = true and selectedIndex 1, and locationEvent
     * then carries the second label. pending is cleared and the callback runs only while the
     * request has not been applied. The request's own index is updated only on a later apply that
     * changed it, and the same request object is then dispatched again.
     */
    fun applySelection(which: Int) {
        val request: DeleteDialogRequest? = selectionEvent.value
        checkNotNull(request)
        changed = request.selectedIndex != which
        setSelectedIndex(which)
        selectionApplied = true
        val firstTime = !request.applied
        if (firstTime) {
            request.pending = false
        }
        if (!firstTime && changed) {
            request.selectedIndex = which
        }
        selectionEvent.dispatchCurrent()
        if (firstTime) {
            val callback: (() -> Unit)? = pendingCallback
            if (callback != null) {
                callback.invoke()
                pendingCallback = null
            }
        }
    }

    /**
     * Restores the index saved in the request; for example, a current index of 1 and a saved index
     * of 0 give changed = true and the index goes back to 0.
     */
    fun revertSelection() {
        val event: DeleteDialogRequest? = selectionEvent.value
        checkNotNull(event)
        val prevSelectedIndex: Int = event.selectedIndex
        event.pending = false
        selectionEvent.value = event
        changed = selectedIndex != prevSelectedIndex
        setSelectedIndex(prevSelectedIndex)
        val callback: (() -> Unit)? = pendingCallback
        if (callback != null) {
            callback.invoke()
            pendingCallback = null
        }
    }

    fun startSelection() {
        val event = DeleteDialogRequest()
        event.pending = true
        event.applied = false
        event.selectedIndex = selectedIndex
        event.items = buildOptions()
        selectionEvent.value = event
    }

    fun setSelectedIndex(index: Int) {
        this.selectedIndex = index
        sendState()
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun refresh() {
        sendState()
    }

    private fun buildOptions(): Array<DialogListItem> {
        // The options are rebuilt on each call, so a new locationName shows on the next build.
        val translations: Array<String> =
            arrayOf<String>(locationName, Localizer.get("Everywhere I go"))
        return Array(translations.size) { i ->
            DialogListItem(i, translations[i])
        }
    }

    private fun createLocationState(): LandscapeLocationState {
        val state: LandscapeLocationState = LandscapeLocationState()
        state.enabled = geoLocationEnabled
        if (state.enabled) {
            state.title = selectedOptionLabel()
        }
        return state
    }

    private fun selectedOptionLabel(): String {
        val options: Array<DialogListItem> = buildOptions()
        return if (selectedIndex == 0) options[0].title else options[1].title
    }

    private fun sendState() {
        val state: LandscapeLocationState = createLocationState()
        // The title is set whatever enabled is, so a disabled state still carries the current
        // label.
        state.title = selectedOptionLabel()
        locationEvent.value = state
    }
}
