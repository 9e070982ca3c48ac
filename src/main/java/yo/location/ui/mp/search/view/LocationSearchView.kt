/*
 * A search panel with a text field, back, voice and clear buttons, and sections for progress,
 * errors, no results, hints and a suggestion list, most of which the state property keeps mutually
 * exclusive. bind must run first. It wires the listeners, attaches the current-location button to
 * its controller model and creates the native banner controller that showItems requires. The owner
 * drives the view through state, showItems, the notify methods and the keyboard calls, and listens
 * to the public signals for text, voice, clear, back and retry. release detaches everything and
 * returns the view to its default layout.
 */
package yo.location.ui.mp.search.view

import ads.NativeBannerController
import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import app.common.DebugFlags
import app.locale.Localizer
import app.log.Logger
import yo.app.R
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import search.ItemActions
import search.SuggestionAdapter
import search.SuggestionViewHolder
import app.core.SuggestionItem
import app.util.ThreadChecks
import text.StringUtils
import yo.lib.mp.ui.view.EditTextWithBackListener
import yo.location.ui.mp.search.LocationSearchController
import yo.location.ui.mp.search.LocationSearchController.State
import yo.location.ui.mp.search.CurrentLocationController

class LocationSearchView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, set, defStyle) {
    /**
     * Text entered in the text field was changed. Provides event's data as a string.
     */
    val textEvent: Signal<String> = Signal()

    /**
     * Clicked voice button.
     */
    val voiceEvent: Signal<Any?> = Signal()

    /**
     * Clicked clear text (x) button.
     */
    val clearEvent: Signal<Any?> = Signal()

    /**
     * Back button pressed.
     */
    val backEvent: Signal<Any?> = Signal()

    /**
     * Clicked retry button.
     */
    val retryEvent: Signal<rs.lib.mp.event.Event?> = Signal()
    /**
     * Tracks whether this view believes the soft keyboard is up. The editor click, the delayed
     * show runnable and IME back set it; it is not read from the input method. hideKeyboard acts
     * only while it is true.
     */
    val keyboardShown: ValueSignal<Boolean> = ValueSignal(false)
    /**
     * Set by bind and never cleared here, so isBound stays true after release.
     */
    private var bound = false
    private var voiceEnabled = false
    /**
     * Shared with every adapter built by showItems, so item actions reach the same listeners
     * across list refreshes. Its signals are cleared in release.
     */
    val searchViewItemCallback: ItemActions = ItemActions()
    private var focusRequested = false
    /**
     * Read only when bind creates the banner controller, so setPersonalizedAdsEnabled affects ads
     * only if called before bind.
     */
    private var personalizedAdsEnabled = false
    /**
     * Created in bind, required by showItems and disposed in release.
     */
    private var nativeBannerController: NativeBannerController? = null
    /**
     * Optional. When null, a drag request from a list item only marks the holder as dragging.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Starts as STATE_NOT_SET, which can never be assigned, so the first assignment always passes
     * the equality check and applies its layout.
     */
    var state: State = State.STATE_NOT_SET
        set(value) {
            ThreadChecks.check()
            StringUtils.check(value != State.STATE_NOT_SET, "Invalid state")
            // Repeating the current state returns here without rebinding the geo button. For
            // example, setting STATE_DEFAULT twice changes nothing the second time.
            if (field == value) return
            when (value) {
                State.STATE_DEFAULT -> {
                    errorSection.setVisibility(View.GONE)
                    progressSection.setVisibility(View.GONE)
                    noResultsSection.setVisibility(View.GONE)
                    suggestionsSection.setVisibility(View.GONE)
                    hintSection.setVisibility(View.GONE)
                    separator.setVisibility(View.GONE)
                }
                State.STATE_PROGRESS -> {
                    errorSection.setVisibility(View.GONE)
                    progressSection.setVisibility(View.VISIBLE)
                    noResultsSection.setVisibility(View.GONE)
                    suggestionsSection.setVisibility(View.GONE)
                    hintSection.setVisibility(View.GONE)
                    separator.setVisibility(View.VISIBLE)
                }
                State.STATE_ERROR -> {
                    errorSection.setVisibility(View.VISIBLE)
                    progressSection.setVisibility(View.GONE)
                    noResultsSection.setVisibility(View.GONE)
                    suggestionsSection.setVisibility(View.GONE)
                    hintSection.setVisibility(View.GONE)
                    separator.setVisibility(View.VISIBLE)
                }
                State.STATE_NO_RESULTS -> {
                    errorSection.setVisibility(View.GONE)
                    progressSection.setVisibility(View.GONE)
                    noResultsSection.setVisibility(View.VISIBLE)
                    suggestionsSection.setVisibility(View.GONE)
                    hintSection.setVisibility(View.GONE)
                    separator.setVisibility(View.VISIBLE)
                }
                // Keeps whatever sections are currently visible. Only the stored state and the geo
                // button change.
                State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {}
                else -> throw IllegalArgumentException("Unknown state $value")
            }
            field = value
            // Reads the lateinit model, so any state change before bind assigns it throws. bind
            // sets the model before its own STATE_DEFAULT assignment.
            bindGeoLocationButton(geoLocationButtonModel)
        }

    val isBound: Boolean
        get() = bound

    /**
     * Hides the keyboard as soon as the user starts dragging the list, but only if the view thinks
     * the keyboard is shown.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
            if (!keyboardShown.value) return
            hideKeyboard(true)
        }
    }
    /**
     * Run after a delay from showKeyboard. The flag is set here rather than in showKeyboard, so it
     * stays false until the request is actually made.
     */
    private val showKeyboardRunnable: Runnable = Runnable {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        keyboardShown.value = true
    }

    lateinit var geoLocationButtonModel: CurrentLocationController
    /**
     * Looked up inside the suggestions section, so it can be seen only while that section is
     * visible.
     */
    val geoLocationButton: Button
        get() = suggestionsSection.findViewById<Button>(R.id.geo_location_button)!!

    private fun resetEditor() {
        updateVoiceButton()
        editor.setText("")
    }

    private fun showClearButton() {
        voiceButton.visibility = View.GONE
        clearButton.visibility = View.VISIBLE
    }

    private fun showVoiceButton() {
        voiceButton.visibility = View.VISIBLE
        clearButton.visibility = View.GONE
    }

    /**
     * Unlike showVoiceButton, this respects voiceEnabled and always hides the clear button. It
     * runs whenever the text becomes empty.
     */
    private fun updateVoiceButton() {
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        clearButton.visibility = View.GONE
    }

    /**
     * Each notify method is a no-op until showItems has set an adapter.
     */
    fun notifyChanged(i: Int) {
        ThreadChecks.check()
        val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
        adapter?.notifyItemChanged(i)
    }

    /**
     * A negative index means no position is given, so the whole list is refreshed instead.
     */
    fun notifyInserted(i: Int) {
        if (i >= 0) {
            val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
            adapter?.notifyItemInserted(i)
        } else {
            val adapter2: RecyclerView.Adapter<*>? = suggestionList.adapter
            adapter2?.notifyDataSetChanged()
        }
    }

    fun notifyMoved(from: Int, to: Int) {
        Logger.logFormat("LocationSearchView", "swapItems: %d -> %d", Integer.valueOf(from), Integer.valueOf(to))
        val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
        adapter?.notifyItemMoved(from, to)
    }

    fun scrollToPosition(i: Int) {
        suggestionList.scrollToPosition(i)
    }

    fun notifyRemoved(i: Int) {
        val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
        adapter?.notifyItemRemoved(i)
    }

    /**
     * Each view accessor looks the view up on every access and throws if the layout lacks the id.
     */
    private val backButton: ImageButton
        get() = findViewById<ImageButton>(R.id.back_button)!!
    private val clearButton: View
        get() = findViewById<View>(R.id.clear_button)!!
    private val editor: EditTextWithBackListener
        get() = findViewById<EditTextWithBackListener>(R.id.editor)!!
    private val errorMessage: TextView
        get() = findViewById<TextView>(R.id.erro_message)!!
    private val errorSection: View
        get() = findViewById<View>(R.id.error_section)!!
    private val hintSection: View
        get() = findViewById<View>(R.id.hint_section)!!
    private val noResultsMessage: TextView
        get() = noResultsSection.findViewById<TextView>(R.id.message)!!
    private val noResultsSection: View
        get() = findViewById<View>(R.id.no_results_section)!!
    private val progressSection: View
        get() = findViewById<View>(R.id.progress_section)!!
    private val separator: View
        get() = findViewById<View>(R.id.separator)!!
    private val suggestionList: RecyclerView
        get() = findViewById<RecyclerView>(R.id.suggestion_list)!!
    private val suggestionsSection: View
        get() = findViewById<View>(R.id.suggestions_section)!!
    private val voiceButton: View
        get() = findViewById<View>(R.id.voice_button)!!

    var editorHint: String? = null
        set(s) {
            field = s
            editor.hint = s
        }

    /**
     * Returns -1 when no adapter has been set yet, which tells "no list shown" apart from an empty
     * list (0).
     */
    val itemCount: Int
        get() {
            val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
            return adapter?.itemCount ?: -1
        }

    /**
     * Emptying the editor goes through the text watcher. When text was present, textEvent with an
     * empty string is dispatched before clearEvent.
     */
    fun clearSearch() {
        state = State.STATE_DEFAULT
        resetEditor()
        clearEvent.dispatch(null)
    }

    /**
     * Uses the parameter, not the field. The button is hidden while the model is inactive.
     */
    fun bindGeoLocationButton(geoLocationButtonModel: CurrentLocationController) {
        geoLocationButton.text = geoLocationButtonModel.labelText
        geoLocationButton.visibility = if (geoLocationButtonModel.isActive) View.VISIBLE else View.GONE
    }

    fun requestEditorFocus(requested: Boolean) {
        focusRequested = requested
        ThreadChecks.check()
        editor.requestFocus()
        focusRequested = false
    }

    /**
     * Attaches the helper to the list at once and keeps it for the drag callback installed by
     * showItems.
     */
    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        itemTouchHelper.attachToRecyclerView(suggestionList)
        this.itemTouchHelper = itemTouchHelper
    }

    fun reset() {
        ThreadChecks.check()
        hideKeyboard(true)
        editor.setText("")
        state = State.STATE_DEFAULT
        // Needed because showItems shows these views without changing state. When state is already
        // STATE_DEFAULT the setter returns early and would leave them visible.
        suggestionsSection.visibility = View.GONE
        separator.visibility = View.GONE
        updateVoiceButton()
    }

    /**
     * Sets the message before switching state, so the section appears already filled.
     */
    fun showError(message: String?) {
        ThreadChecks.check()
        errorMessage.setText(message)
        state = State.STATE_ERROR
    }

    /**
     * Shown alongside whatever state is active. The next text change hides it again.
     */
    fun showHint(hintText: String?) {
        hintSection.setVisibility(VISIBLE)
        (hintSection.findViewById<View>(R.id.hint_text) as TextView).setText(hintText)
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, so all holders are
     * replaced. checkNotNull throws IllegalStateException if bind has not created the banner
     * controller.
     */
    fun showItems(aItems: List<SuggestionItem>) {
        Logger.logFormat("LocationSearchView", "showItems: count=%d", Integer.valueOf(aItems.size))
        ThreadChecks.check()
        val provider = GeoLocationItemsProvider(aItems)
        val adapter = SuggestionAdapter(searchViewItemCallback, checkNotNull(nativeBannerController), provider)
        // On a drag request from a holder, this starts the touch-helper drag and marks the holder
        // as dragging 100 ms later.
        adapter.holderListener = { holder: SuggestionViewHolder<in SuggestionItem> ->
            val itemTouchHelper = this@LocationSearchView.itemTouchHelper
            itemTouchHelper?.startDrag(holder)
            handler.postDelayed({ holder.setDragging(true) }, 100L)
        }

        suggestionList.adapter = adapter
        suggestionsSection.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    fun showKeyboard() {
        ThreadChecks.check()
        Logger.log("LocationSearchView", "showKeyboard:")
        // Each call posts another runnable, and each runnable requests the keyboard and sets the
        // flag.
        editor.postDelayed(showKeyboardRunnable, 100)
    }

    fun showNoResults(message: String?) {
        ThreadChecks.check()
        noResultsMessage.setText(message)
        state = State.STATE_NO_RESULTS
    }

    /**
     * Throws if called before bind, because the lateinit model is read first. reset runs last,
     * after keyboardShown listeners are removed, so its keyboard hide is not observed.
     */
    fun release() {
        geoLocationButtonModel.changeEvent.remove(modelChangeListener)
        val adapter: RecyclerView.Adapter<*>? = suggestionList.adapter
        if (adapter is SuggestionAdapter) {
            adapter.releaseHolders()
        }
        backEvent.removeAll()
        clearEvent.removeAll()
        textEvent.removeAll()
        voiceEvent.removeAll()
        retryEvent.removeAll()
        searchViewItemCallback.clearSignals()
        keyboardShown.removeAll()
        nativeBannerController?.dispose()
        reset()
    }

    /**
     * With force false nothing is hidden. With force true it still does nothing unless
     * keyboardShown is true; for example, a keyboard opened without the flag being set stays open.
     */
    fun hideKeyboard(force: Boolean) {
        Logger.logFormat("LocationSearchView", "hideKeyboard: force=%b", java.lang.Boolean.valueOf(force))
        if (force && keyboardShown.value) {
            editor.clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.hideSoftInputFromWindow(editor.windowToken, 0)
            keyboardShown.value = false
        }
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {}

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            // A non-empty text shows the clear button. An empty text shows the voice button only
            // when voice is enabled.
            if (charSequence.isNotEmpty()) {
                showClearButton()
            } else {
                updateVoiceButton()
            }
            // Any edit hides a hint shown by showHint.
            hintSection.setVisibility(View.GONE)
            textEvent.dispatch(charSequence.toString())
        }
    }

    private val backListener = object : EditTextWithBackListener.OnEditTextImeBackListener {

        override fun onImeBack(
            listener: EditTextWithBackListener?,
            originalText: String?
        ): Boolean {
            keyboardShown.value = false
            // Returning false lets the editor continue its normal back handling; only the flag is
            // updated.
            return false
        }
    }
    private val modelChangeListener = object : EventListener<CurrentLocationController?> {
        // Ignores the event payload and rebinds from the stored model.
        override fun onEvent(model: CurrentLocationController?) {
            bindGeoLocationButton(geoLocationButtonModel)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bind(controller: LocationSearchController) {
        bound = true
        // Consume all touches on the view itself.
        setOnTouchListener { _, _ -> true }

        editor.setOnEditTextImeBackListener(backListener)
        editor.setOnClickListener(OnClickListener { keyboardShown.value = true })
        editor.addTextChangedListener(textWatcher)
        editor.setOnFocusChangeListener(editor.getOnFocusChangeListener())
        backButton.setOnClickListener(OnClickListener { backEvent.dispatch(null) })
        // Mirrors the back icon horizontally for right-to-left layouts.
        if (context.resources.getBoolean(R.bool.is_right_to_left)) {
            backButton.setRotationY(180F)
        }
        voiceButton.setOnClickListener(OnClickListener { voiceEvent.dispatch(null) })
        clearButton.setOnClickListener(OnClickListener { clearSearch() })
        editorHint = controller.searchHint.value
        // Must be assigned before the state assignment at the end of bind, because the state
        // setter reads it.
        geoLocationButtonModel = controller.geoLocationButtonModel
        bindGeoLocationButton(geoLocationButtonModel)
        geoLocationButtonModel.changeEvent.add(modelChangeListener)
        geoLocationButton.setOnClickListener(OnClickListener { controller.onGeoLocationButtonClick() })
        (geoLocationButton as MaterialButton).setIconPadding(context.resources.getDimensionPixelSize(R.dimen.geo_location_button_icon_padding))
        suggestionList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        suggestionList.addOnScrollListener(scrollListener)
        val retryButton: Button = findViewById(R.id.retry_button)!!
        retryButton.setText(Localizer.get("Retry"))
        retryButton.setOnClickListener(OnClickListener { retryEvent.dispatch(null) })
        errorMessage.text = Localizer.get("Error")
        // Applies the default layout. On a first bind this always runs, because the state is still
        // STATE_NOT_SET.
        state = State.STATE_DEFAULT
        // Takes the personalized-ads flag as it is now; later changes do not reach this
        // controller.
        val newNativeBannerController = NativeBannerController(personalizedAdsEnabled)
        newNativeBannerController.setCurrentId("locations")
        newNativeBannerController.setDebug(DebugFlags.debug)
        nativeBannerController = newNativeBannerController
    }

    /**
     * Updates the voice button at once. If text is present, the clear button keeps its visibility
     * until the next text change.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        ThreadChecks.check()
        voiceEnabled = enabled
        voiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setPersonalizedAdsEnabled(enabled: Boolean) {
        personalizedAdsEnabled = enabled
    }

    /**
     * Setting the text fires the text watcher, so textEvent is dispatched. For non-empty text the
     * cursor is then moved to the end, using the editable's length or 0.
     */
    fun setText(text: String) {
        ThreadChecks.check()
        editor.setText(text)
        val length: Int = text.length
        if (length > 0) {
            val editable: Editable? = editor.text
            editor.setSelection(editable?.length ?: 0)
        }
    }

    companion object
}
