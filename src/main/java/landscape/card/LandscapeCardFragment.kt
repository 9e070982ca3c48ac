/*
 * Shows one landscape card as a vertical list built from four adapters: a header with cover or
 * thumbnail, buttons, properties and comment input, then comments, a retry footer and filler
 * placeholders. State arrives from LandscapeCardViewModel, CoverViewModel, CommentsViewModel and
 * SignInViewModel through callbacks and signal listeners registered in onCreate and onViewCreated.
 * Most header work waits until the header view holder reports its view to onHeaderViewBound,
 * because many accessors read from headerView and return null or throw while it is unset. A share
 * request is held in sharePending across the cover-loading and manifest callbacks, so sharing
 * starts only once the cover and manifest are ready. Child fragments are looked up by tag, so they
 * must be added in createContentView and onViewCreated before their accessors run.
 */
package landscape.card

import ads.AdLoadingDialog
import ads.AdState
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import bundle.BundleConverter
import bundle.BundleMapper
import androidutils.IconLoader
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.AppContext
import app.activity.BaseFragment
import app.pritavan.LandscapeItem
import app.pritavan.LandscapeLocationState
import actionmenu.GridSizer
import actionmenu.MenuItems
import app.serverinfo.CoverFragment
import app.serverinfo.CoverHeaderViewHolder
import app.serverinfo.CoverCardAdapter
import app.serverinfo.FooterAdapter
import app.serverinfo.RetryViewHolder
import app.serverinfo.LandscapeCoverShareController
import app.serverinfo.PlaceholderAdapter
import app.serverinfo.ServerInfoFragment
import com.google.android.material.button.MaterialButton
import app.auth.google.CommentAdapterItem
import app.comments2.CommentInputFragment
import app.comments2.CommentsAdapter
import app.comments2.CommentsFragment
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.state.Devices
import dialog.DialogFactory
import comments.LogEntry
import comments.CommentsViewModel
import comments.SignInViewModel
import app.globals.AppServices
import app.locale.Localizer
import app.textinput.TextInputDialog
import landscape2.LandscapeIntents
import app.menu.MenuItem2
import actionmode.NavigationClickListener
import app.data.result.LoadState2
import organizer.ShareIntents
import app.util.Bundle2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import thumbnail.ThumbnailRenderer
import app.data.result.ActivityRequest
import ui.DeleteDialogRequest
import ui.LandscapeResult
import ui.PropertyListItem
import app.data.result.PermissionDialogResult
import app.data.result.ProgressState
import app.menu.IntentFactory
import app.cover.CoverViewModel
import app.cover.LandscapeCardViewModel
import views.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch

/**
 * Relies on BaseFragment for createContentView, onBackPressed, setLogTag, setTitle,
 * refreshOptionsMenu and setOptionsMenuEnabled, all used below.
 */
class LandscapeCardFragment : BaseFragment() {
    companion object {
        private const val LOG_TAG = "PritaVan::LandscapeCardFragment"
    }

    private var adLoadingDialog: AdLoadingDialog? = null
    /**
     * Stays -1 until onCreate stores the current orientation; onConfigurationChanged compares each
     * new configuration against it to detect a rotation.
     */
    private var orientation: Int = -1
    private var dialog: AlertDialog? = null
    /**
     * True while a share waits for the cover or manifest to be ready; further share clicks are
     * ignored until startShare, onCoverLoadingFinished or onManifestLoaded clears it.
     */
    private var sharePending = false
    /**
     * Created in createContentView and released in onDestroyView; its three callbacks are
     * reassigned on every startShare.
     */
    private lateinit var coverShareController: LandscapeCoverShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var viewModel: LandscapeCardViewModel
    /**
     * Renderer for the landscape-orientation thumbnail; each new one replaces and disposes the
     * previous one so only one is loading at a time.
     */
    private var thumbnailOwner: ThumbnailRenderer? = null
    /**
     * Non-null only while the location chooser is on screen; showLandscapeSelector uses it to
     * choose between dismissing, refreshing and creating the dialog.
     */
    private var chooserDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Assigned in onHeaderViewBound, so updateProperty must not run before the header has been
     * bound.
     */
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * Saved in setupToolbar before the status bar turns black, and restored in onHiddenChanged
     * when the fragment is hidden.
     */
    private var originalStatusBarColor: Int = 0
    /**
     * Null until the header view holder is bound, and set back to null on a rotation outside the
     * dialog activity and in onDestroyView.
     */
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup
    /**
     * Opaque black in ARGB form, applied to the status bar in portrait mode.
     */
    private val landscapeStatusBarColor = 0xFF000000.toInt()

    /**
     * Computed once on first use and needs an attached context; with a grid item size of 200 px
     * the thumbnail side is 300 px.
     */
    private val thumbnailSize: Int by lazy {
        (GridSizer.getItemSize(requireContext()) * 1.5f).toInt()
    }

    init {
        setLogTag(LOG_TAG)
    }

    /**
     * Keeps exactly one of logout and login visible; checkNotNull throws on a null emission, and
     * both buttons throw if the header is not bound.
     */
    private val signInObserver: (Boolean?) -> Unit = { value: Boolean? ->
        val isSignedIn = checkNotNull(value)
        ViewUtils.setVisible(logoutButton, isSignedIn)
        ViewUtils.setVisible(loginButton, !isSignedIn)
    }

    /**
     * Ignores the list contents: any comments update shows the login button for a signed-out user
     * when sign-in is supported, and drops the filler placeholders because real rows now follow
     * the header.
     */
    private val commentsObserver: (List<LogEntry>?) -> Unit = { _: List<LogEntry>? ->
        if (DebugFlags.isSignInSupported) {
            if (!commentsViewModel.isLoggedInSignal.value) {
                ViewUtils.setVisibleShown(loginButton, true)
            }
        }
        placeholderAdapter.setItemCount(0)
    }

    /**
     * Shows the blocking progress view while a comment is being sent.
     */
    private val commentsLoadingObserver: (Boolean?) -> Unit = { value: Boolean? ->
        if (checkNotNull(value)) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * Added in attachCoverFragment and removed in setupCover before the cover is rebuilt.
     */
    private val coverLoadingObserver: EventListener<Boolean> = fromLambda { value: Boolean? ->
        onCoverLoading(checkNotNull(value))
    }

    /**
     * Listens on coverViewModel.isBusy and feeds its value into onCoverLoadingFinished.
     */
    private val coverLoadingFinishedObserver: EventListener<Boolean> = fromLambda { value: Boolean? ->
        onCoverLoadingFinished(checkNotNull(value))
    }

    /**
     * Pushes each location state into the binding property row.
     */
    private val propertyListener: EventListener<LandscapeLocationState> = object : EventListener<LandscapeLocationState> {
        override fun onEvent(value: LandscapeLocationState?) {
            updateProperty(checkNotNull(value))
        }
    }

    /**
     * Drives the location chooser dialog from each selection request.
     */
    private val chooserListener: EventListener<DeleteDialogRequest> = object : EventListener<DeleteDialogRequest> {
        override fun onEvent(value: DeleteDialogRequest?) {
            showLandscapeSelector(checkNotNull(value))
        }
    }

    /**
     * Valid only after createContentView has set the ConcatAdapter; the indexed getters below
     * depend on its add order: header 0, comments 1, footer 2, placeholder 3.
     */
    private val adapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter
    private val bottomRightView: ViewGroup?
        get() = headerView?.findViewById(R.id.bottom_right)
    /**
     * The fragment tagged "CommentEditFragment" is bound into the header, unlike the
     * "ReplyFragment" bound into the root layout.
     */
    private val commentEditFragment: CommentInputFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentInputFragment
    private val commentInputContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))
    private val commentHex: String?
        get() = arguments?.getString("commentHex")
    /**
     * Index 1 holds the comments adapter added second in createContentView; changing the add order
     * breaks this cast.
     */
    private val commentsAdapter: CommentsAdapter
        get() = adapter.adapters[1] as CommentsAdapter
    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    private val footerAdapter: FooterAdapter
        get() = adapter.adapters[2] as FooterAdapter
    private val headerAdapter: CoverCardAdapter
        get() = adapter.adapters[0] as CoverCardAdapter
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login))
    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout))
    private val nightIcon: View?
        get() = headerView?.findViewById(R.id.night_icon)
    /**
     * Index 3 is the last adapter added; its rows only pad the list so it can scroll the comments
     * up.
     */
    private val placeholderAdapter: PlaceholderAdapter
        get() = adapter.adapters[3] as PlaceholderAdapter
    private val progressView: ProgressView
        get() = rootView.findViewById(R.id.main_progress)!!
    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)!!
    /**
     * The reply input added with commitNow in createContentView, so it exists before any touch or
     * selection uses it.
     */
    private val commentInput: CommentInputFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as CommentInputFragment
    /**
     * getBoolean yields false when the key is absent; checkNotNull only fails when the fragment
     * has no arguments.
     */
    private val myScrollToComments: Boolean
        get() = checkNotNull(arguments?.getBoolean("scrollToComments"))
    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    /**
     * thumbnailContainer throws when the header is not bound, so a null here only means the view
     * has no thumbnail child.
     */
    private val thumbnailImage: ImageView?
        get() = thumbnailContainer.findViewById(R.id.thumbnail)
    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
    private val waterIcon: View?
        get() = headerView?.findViewById(R.id.water_icon)

    /**
     * Scrolls so the comment's bottom edge sits one double content margin above the list's bottom;
     * with a 1000 px list, a 300 px item and a 32 px margin the offset is 668 px.
     */
    private fun scrollItemToBottom(position: Int) {
        val updateItem = commentsAdapter.getItem(position) as CommentAdapterItem
        Log2.i(LOG_TAG, "scrollItemToTheBottom: scroll to item " + updateItem.getId())
        var yOffset = 0
        val holder = updateItem.getViewHolder()
        // Without a view holder the offset stays 0 and no scroll happens.
        if (holder != null) {
            yOffset = recyclerView.height + yOffset - holder.itemView.height -
                resources.getDimensionPixelSize(R.dimen.double_content_margin)
        }
        // A non-positive offset, such as an item taller than the list less the margin, leaves the
        // scroll position unchanged.
        if (yOffset > 0) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // The position is shifted by one to step past the header row that the ConcatAdapter
            // places before the comments.
            layoutManager.scrollToPositionWithOffset(position + 1, yOffset)
        }
    }

    /**
     * Always runs the callback after the scroll; when the item has no view holder it first waits
     * for a layout pass, brings the item to the top, then waits again before aligning its bottom.
     */
    private fun scrollItemAndRun(position: Int, callback: () -> Unit) {
        val item = commentsAdapter.getItem(position) as CommentAdapterItem
        if (item.getViewHolder() == null) {
            // the item is not laid out yet, bring it on screen first
            ViewUtils.runWhenLaidOut(recyclerView) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(position + 1, 0)
                // The second wait is needed because the view holder only exists after the first
                // scroll has been laid out.
                ViewUtils.runWhenLaidOut(recyclerView) {
                    scrollItemToBottom(position)
                    callback()
                }
            }
            return
        }
        scrollItemToBottom(position)
        callback()
    }

    /**
     * Stable ids are required here because the ConcatAdapter uses shared stable ids; the footer
     * and placeholder adapters are set up the same way.
     */
    private fun createHeaderAdapter(): CoverCardAdapter {
        val listener = object : CoverHeaderViewHolder.HeaderViewCallback {
            // Routes the header callback into onHeaderViewBound, the entry point for all header
            // binding.
            override fun onHeaderReady(view: View) {
                onHeaderViewBound(view)
            }
        }
        val headerAdapter = CoverCardAdapter(listener)
        headerAdapter.setHasStableIds(true)
        return headerAdapter
    }

    /**
     * Confirming opens the landscape through the view model; declining only closes the dialog.
     */
    private fun showConfirmDialog(state: DeleteDialogRequest) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(state.message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ -> viewModel.openLandscape() }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ -> }
        builder.create().show()
    }

    /**
     * Arguments are copied first and the result bundle second, so result keys replace argument
     * keys of the same name; the uri becomes the intent data only when present.
     */
    private fun finishWithResult(code: Int, bundle: Bundle, uri: Uri?) {
        Log2.i(LOG_TAG, "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        intent.putExtras(requireArguments())
        intent.putExtras(bundle)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    /**
     * The picked dialog index maps back to the item at that index, whose code goes to the view
     * model.
     */
    private fun showPlaceChooser(state: DeleteDialogRequest) {
        val list = checkNotNull(state.items)
        val activity = requireActivity()
        DialogFactory.createDialog(activity, list) { selectedIndex: Int ->
            viewModel.onSkyEraseOption(list[selectedIndex].code)
        }.show()
    }

    /**
     * Sets the bold typeface on every call; returns null when the header or its author view is
     * absent.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun getAuthorView(): TextView? {
        val headerView = headerView ?: return null
        val authorView = headerView.findViewById<TextView>(R.id.author) ?: return null
        authorView.typeface = Typeface.DEFAULT_BOLD
        return authorView
    }

    /**
     * A null message falls back to the translated "Error" text.
     */
    private fun showToast(message: String? = null) {
        Toast.makeText(activity, message ?: Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
    }

    /**
     * The progress view cannot be cancelled by the user while it is shown.
     */
    private fun showProgress() {
        val s = Localizer.translate("Please wait...")
        progressView.setText(s)
        progressView.setCancelable(false)
        ViewUtils.setVisible(progressView, true)
    }

    /**
     * Returns without any dialog if the card, info, manifest or surprise menu is missing; labels
     * gain an emoji and a space when one is set, so emoji E with label Rain shows as "E Rain".
     */
    private fun showSurpriseMenu() {
        val items = ArrayList<MenuItem2>()
        val card = viewModel.currentLandscape.value ?: return
        val info = card.info ?: return
        val manifest = info.manifest ?: return
        val surpriseMenuUi = manifest.surpriseMenuUi ?: return
        val children = surpriseMenuUi.children
        for (item in children) {
            val menuItem = MenuItem2(item.id, null, Localizer.translate(item.label))
            menuItem.emoji = item.emoji
            items.add(menuItem)
        }
        val labels = items.map { (it.emoji?.let { emoji -> "$emoji " } ?: "") + it.label }.toTypedArray()
        // The picked index maps straight into children because the labels were built from them in
        // the same order.
        AlertDialog.Builder(requireActivity()).setItems(labels) { _, index: Int ->
            viewModel.onSurpriseSelected(children[index].id)
        }.create().show()
    }

    /**
     * Tablets and other devices pass different first numeric arguments to the same offer intent.
     */
    private fun showUnlockScreen() {
        Log2.i(LOG_TAG, "showUnlockScreen")
        if (Devices.isTablet()) {
            startActivity(IntentFactory.createFullVersionOfferIntent(requireActivity(), 0, false, false))
        } else {
            startActivity(IntentFactory.createFullVersionOfferIntent(requireActivity(), 1, false, false))
        }
    }

    /**
     * Clears the pending flag first, then rebinds the controller callbacks; the share intent uses
     * request code 11, as the direct share in onShareClick does.
     */
    private fun startShare() {
        Log2.i(LOG_TAG, "startShare")
        sharePending = false
        coverShareController.onLinkReady = { message: String? -> showToast(message) }
        coverShareController.onLoadingChanged = { visible: Boolean -> ViewUtils.setVisible(progressView, visible) }
        coverShareController.onShareIntent = { intent: Intent -> startActivityForResult(intent, 11) }
        // With no current card the method returns without sharing, though the pending flag is
        // already cleared.
        val card = viewModel.currentLandscape.value ?: return
        coverShareController.shareAsync(card)
    }

    /**
     * Handles four cases: an open dialog with a disabled request is dismissed, an open dialog with
     * an enabled request only moves its check, no dialog and disabled does nothing, and no dialog
     * and enabled builds a new one.
     */
    private fun showLandscapeSelector(state: DeleteDialogRequest) {
        val chooserDialog = chooserDialog
        if (chooserDialog != null && !state.enabled) {
            chooserDialog.dismiss()
            this.chooserDialog = null
            return
        }
        if (chooserDialog != null && state.enabled) {
            // the chooser is already shown, only refresh the selection
            chooserDialog.listView.setItemChecked(state.selectedIndex, true)
            return
        }
        if (!state.enabled) return
        val list = checkNotNull(state.items)
        val activity = requireActivity()
        // Each tap applies the selection at once; OK completes it and cancel reverts it, and both
        // clear the stored dialog so a later request builds a fresh one.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Where to show the landscape?"))
            .setSingleChoiceItems(list.map { it.title }.toTypedArray(), state.selectedIndex) { _, index: Int ->
                viewModel.bindingProperties.applySelection(index)
            }
            .setPositiveButton(Localizer.translate("OK")) { _, _ ->
                this.chooserDialog = null
                viewModel.bindingProperties.complete()
            }
            .setOnCancelListener {
                this.chooserDialog = null
                viewModel.bindingProperties.revertSelection()
            }
            .create()
        dialog.show()
        this.chooserDialog = dialog
    }

    /**
     * Hides the row when the location state is disabled but still updates its summary.
     */
    private fun updateProperty(state: LandscapeLocationState) {
        ViewUtils.setVisible(bindingProperty, state.enabled)
        bindingProperty.setSummary(state.title)
    }

    /**
     * The bottom-right container is visible when either the night or water icon is visible, and
     * gone when neither is.
     */
    private fun updateBottomRightVisibility() {
        val bottomRightView = bottomRightView ?: return
        bottomRightView.visibility = if (nightIcon?.visibility == View.VISIBLE || waterIcon?.visibility == View.VISIBLE) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Only applies in landscape layouts: the button gets 60% of the window width left beside the
     * thumbnail, so 2000 px minus 300 px gives 1020 px.
     */
    private fun adjustWidth(videoButton: View) {
        if (isPortraitMode()) return
        val width = requireActivity().window.decorView.width - thumbnailSize
        val params = videoButton.layoutParams
        params.width = (width * 0.6f).toInt()
        videoButton.layoutParams = params
    }

    /**
     * Throws on a null card; hides the properties container when the view model has no property
     * items.
     */
    private fun bindProperties(card: LandscapeItem?) {
        checkNotNull(card)
        val propertiesView = headerView?.findViewById<ViewGroup>(R.id.landscape_properties) ?: return
        val list: List<ProgressState> = viewModel.propertyItems
        if (list.isEmpty()) {
            ViewUtils.setVisible(propertiesView, false)
            return
        }
        ViewUtils.setVisible(propertiesView, true)
        // Removes only earlier switches, walking backward so removals do not shift indices still
        // to be visited; other child views stay.
        for (i in propertiesView.childCount - 1 downTo 0) {
            if (propertiesView.getChildAt(i) is YoSwitch) propertiesView.removeViewAt(i)
        }
        // Only PropertyListItem entries get a switch, but the index passed to onPropertyChanged is
        // the position in the full list, so other entries still count.
        list.forEachIndexed { index, option ->
            if (option is PropertyListItem) {
                val view = YoSwitch(requireContext())
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                view.setSummary(null)
                view.setText(option.label)
                view.setChecked(option.value)
                view.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    viewModel.onPropertyChanged(index, isChecked)
                }
                propertiesView.addView(view)
            }
        }
    }

    /**
     * A false value hides the button and returns; otherwise the label and click handler are set
     * again on every update.
     */
    private fun bindButton(buttonData: ProgressState) {
        val button = headerView?.findViewById<MaterialButton>(R.id.button) ?: return
        ViewUtils.setVisible(button, buttonData.value)
        if (!buttonData.value) return
        button.icon = null
        button.text = buttonData.label
        button.setOnClickListener { viewModel.onOpenButtonClick() }
    }

    /**
     * Installs the header toolbar as the support action bar on every header bind; in portrait
     * layouts, which include TV and tablet, the toolbar turns transparent and the status bar black
     * after its current color is saved.
     */
    private fun setupToolbar() {
        val headerView = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = headerView.findViewById(R.id.toolbar)!!
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(NavigationClickListener(activity))
        val isPortraitMode = isPortraitMode()

        if (isPortraitMode) {
            val transparentActionBarColor = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(transparentActionBarColor)
            tintToolbarChildren()
        }

        if (isPortraitMode) {
            originalStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = landscapeStatusBarColor
        }
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Clears the background of each current toolbar child, so it is run again after the options
     * menu adds its views.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            child.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    /**
     * Same pattern as bindButton, with a key icon and the unlock click handler.
     */
    private fun bindUnlockButton(unlockButtonData: ProgressState) {
        val button = headerView?.findViewById<MaterialButton>(R.id.unlockButton) ?: return
        ViewUtils.setVisible(button, unlockButtonData.value)
        if (!unlockButtonData.value) return
        button.text = unlockButtonData.label
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_key_24dp_v)
        button.setOnClickListener { viewModel.onUnlockButtonClick() }
    }

    /**
     * Shows or hides the buttons group and the video section together; when shown, the description
     * uses a fixed count of 3 days.
     */
    private fun setVideoSectionVisible(flag: Boolean) {
        val headerView = headerView ?: return
        val buttonsView = headerView.findViewById<ViewGroup>(R.id.buttons)!!
        ViewUtils.setVisible(buttonsView, flag)
        headerView.findViewById<ViewGroup>(R.id.videoSection)!!.visibility = if (flag) View.VISIBLE else View.GONE
        if (!flag) return
        val videoDescription = headerView.findViewById<TextView>(R.id.videoDescription)!!
        videoDescription.text = Localizer.format("Watch a video to try the landscape for {0} days", 3)
        val videoButton = headerView.findViewById<MaterialButton>(R.id.videoButton)!!
        videoButton.text = Localizer.translate("Watch video")
        videoButton.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play_circle_outline_white_24dp)
        videoButton.setOnClickListener { watchVideo() }
        // Sizing runs after the button has been filled, and is skipped in portrait layouts.
        adjustWidth(videoButton)
    }

    /**
     * On finger lift while the reply input is visible, hides it and consumes that event; every
     * other event returns false so the list scrolls normally.
     */
    private fun handleTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && commentInput.isInputVisible) {
            commentInput.hideCommentInput()
            return true
        }
        return false
    }

    /**
     * Tapping the row starts a selection, which comes back through selectionEvent to
     * chooserListener and showLandscapeSelector.
     */
    private fun setupBindingProperty() {
        val baseContentMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(baseContentMargin)
        bindingProperty.setTitle(Localizer.translate("Where to show the landscape?"))
        bindingProperty.setOnClickListener { viewModel.bindingProperties.startSelection() }
    }

    /**
     * Mirrors the reply input's visibility onto the header's comment container, then hands the
     * list and comments adapter to the comments fragment.
     */
    private fun startCommentsObserving() {
        commentInput.setVisibilityListener { visible: Boolean ->
            ViewUtils.setVisibleShown(commentInputContainer, visible)
        }
        commentsFragment.setUp(recyclerView, commentsAdapter)
    }

    /**
     * Comments are observed only for remote landscapes when user auth is available.
     */
    private fun checkUserAuth() {
        val card = viewModel.currentLandscape.value ?: return
        if (LandscapeInfo.isRemote(card.landscapeId) && YoModel.isUserAuthAvailable) {
            startCommentsObserving()
        }
    }

    /**
     * Removes the old loading listener and disposes any thumbnail before choosing a mode, so a
     * rotation does not leave both cover and thumbnail active.
     */
    private fun setupCover(headerView: View) {
        coverViewModel.isLoading.removeListener(coverLoadingObserver)
        thumbnailOwner?.dispose()
        if (isPortraitMode()) {
            attachCoverFragment(headerView as ViewGroup)
        } else {
            setupThumbnail()
        }
    }

    /**
     * Any fragment already under the tag is removed with commitNow before the new add, so only one
     * cover fragment exists; commitNow also lets bindViews run right away.
     */
    private fun attachCoverFragment(headerView: ViewGroup) {
        childFragmentManager.findFragmentByTag("CoverFragment")?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
        val card = viewModel.currentLandscape.value ?: return
        val coverFragment = CoverFragment.newInstance(card)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
        val fragmentView = ViewUtils.inflater(headerView).inflate(R.layout.card_fragment_layout, headerView, false)
        val cardFragmentContainer = headerView.findViewById<ViewGroup>(R.id.card_fragment)!!
        cardFragmentContainer.addView(fragmentView)
        headerView.setOnClickListener { viewModel.onOpenRequested() }
        coverFragment.bindViews(fragmentView)
        coverViewModel.isLoading.addListener(coverLoadingObserver)
        coverViewModel.isBusy.addListener(coverLoadingFinishedObserver)
    }

    /**
     * Only remote or native landscapes get server info; the layout takes its parameters from the
     * fragment root but is attached to the header container.
     */
    private fun attachServerInfo(headerView: View) {
        if (!viewModel.isRemoteOrNativeLandscape()) return
        val inflater = ViewUtils.inflater(headerView)
        val fragmentView = inflater.inflate(R.layout.landscape_card_server_info_fragment, view as ViewGroup, false) as ViewGroup
        val serverInfoContainer = headerView.findViewById<ViewGroup>(R.id.server_info_fragment)!!
        serverInfoContainer.addView(fragmentView)
        serverInfoFragment.bindRootView(fragmentView)
    }

    /**
     * TV and tablet always count as portrait, whatever the actual device orientation is.
     */
    private fun isPortraitMode(): Boolean {
        return Devices.isTv() || Devices.isTablet() ||
            AppContext.instance.getContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Caps the author label at the thumbnail width less two base margins, so 300 px with 16 px
     * margins gives 268 px.
     */
    private fun setupThumbnail() {
        val thumbnailImage = thumbnailImage ?: return
        val card = viewModel.currentLandscape.value ?: return
        thumbnailOwner?.dispose()
        getAuthorView()?.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val layoutParams = thumbnailImage.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        thumbnailImage.layoutParams = layoutParams

        // The listener holds this thumbnailImage, so each bitmap the renderer reports lands in the
        // header's image view.
        val onThumbnailReady: EventListener<Bitmap> = fromLambda { bitmap: Bitmap? ->
            thumbnailImage.setImageBitmap(bitmap)
        }

        val owner = ThumbnailRenderer(requireContext())
        owner.setSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        owner.onReady.add(onThumbnailReady)
        owner.load(card)
        thumbnailOwner = owner
        thumbnailContainer.setOnClickListener { viewModel.onOpenRequested() }
    }

    /**
     * Marks the share as pending and loads the landscape info; the result comes back through
     * onManifestReady into onManifestLoaded.
     */
    private fun requestShare() {
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    /**
     * While a share is pending the progress view follows the cover's loading state.
     */
    private fun onCoverLoading(isLoading: Boolean) {
        Log2.i(LOG_TAG, "onCoverLoading: loading=$isLoading isSharePending=$sharePending")
        if (sharePending) {
            ViewUtils.setVisible(progressView, isLoading)
            return
        }
        sharePending = false
    }

    /**
     * With a pending share, a loaded cover without a manifest triggers requestShare and returns
     * with the flag still set; a loaded cover with a manifest starts the share; a failed load
     * shows the error toast.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        Log2.i(LOG_TAG, "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        val card = viewModel.currentLandscape.value ?: return
        if (sharePending) {
            if (loaded) {
                val info = checkNotNull(card.info)
                if (!info.hasManifest) {
                    requestShare()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        sharePending = false
    }

    /**
     * Runs again whenever the header is rebound, such as after onConfigurationChanged resets it;
     * headerView is stored first because every header accessor below reads it.
     */
    private fun onHeaderViewBound(view: View) {
        Log2.i(LOG_TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        val card = viewModel.currentLandscape.value ?: return
        ViewUtils.setVisibleShown(commentInputContainer, LandscapeInfo.isRemote(card.landscapeId) && YoModel.isUserAuthAvailable)
        setupToolbar()
        setupCover(view)
        setTitle(viewModel.getTitle())
        bindProperties(viewModel.currentLandscape.value)
        refreshOptionsMenu()
        logoutButton.text = Localizer.translate("Logout")
        logoutButton.setOnClickListener { commentsViewModel.signOut() }
        loginButton.text = Localizer.translate("Login")
        loginButton.setOnClickListener { signInViewModel.onSignIn() }
        ViewUtils.setVisibleShown(loginButton, false)
        ViewUtils.setVisible(logoutButton, false)
        // After the comment container is laid out, scrolls so its top meets the list top; a
        // container top of 900 px gives an offset of -900 on position 0.
        if (myScrollToComments) {
            ViewUtils.runWhenLaidOut(commentInputContainer) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, -commentInputContainer.top)
            }
        }
        // Confirming the name dialog finishes sign-in with the entered name; cancelling cancels
        // the sign-in.
        commentsViewModel.onRequestName = { initialValue: String ->
            val nameDialog = TextInputDialog(requireActivity())
            nameDialog.confirmCallback = { name: String -> commentsViewModel.updateNameAndFinishSignIn(name) }
            nameDialog.cancelCallback = { commentsViewModel.onCancelSignIn() }
            nameDialog.buildDialog(
                Localizer.translate("Enter your name"),
                Localizer.translate("Name"),
                initialValue,
                16
            ).show()
        }
        // The check keeps repeated header binds from registering the sign-in observer twice.
        if (!commentsViewModel.isLoggedInSignal.hasLambda(signInObserver)) {
            commentsViewModel.isLoggedInSignal.addLambda(signInObserver)
        }
        // Selecting a comment scrolls it into view first, then opens the reply input titled with
        // the author's name.
        commentsViewModel.onItemSelected = { position: Int, comment: LogEntry ->
            val replyTitle = Localizer.format("Reply to {0}", comment.author.getName())
            scrollItemAndRun(position) {
                commentInput.showCommentInput(comment, replyTitle)
            }
        }
        commentsViewModel.isSendingSignal.addLambda(commentsLoadingObserver)
        commentsViewModel.comments.addLambda(commentsObserver)
        signInViewModel.onLoadingChanged = { inProgress: Boolean ->
            logoutButton.isEnabled = !inProgress
        }
        // Assigned on each bind; setupBindingProperty and propertyListener rely on it.
        bindingProperty = view.findViewById(R.id.landscape_binding)!!
        if (viewModel.isGeoLocation) {
            setupBindingProperty()
            viewModel.updateBindingProperties()
        }
        attachServerInfo(view)
        if (LandscapeInfo.isRemote(card.landscapeId) && YoModel.isUserAuthAvailable) {
            commentEditFragment.bindView(commentInputContainer as ViewGroup)
        }
        checkUserAuth()
        viewModel.updateMenuState()
        // the open and unlock buttons are in the header, which is bound after onResume
        viewModel.onLicenseChanged()
    }

    /**
     * A pending share takes precedence and returns early, skipping the menu refresh and the cover
     * update.
     */
    private fun onManifestLoaded(success: Boolean) {
        Log2.i(LOG_TAG, "onManifestLoaded: success=$success")
        if (sharePending) {
            Log2.i(LOG_TAG, "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (success) {
                startShare()
            } else {
                showToast()
            }
            return
        }

        val card = viewModel.currentLandscape.value ?: return
        refreshOptionsMenu()
        val info = card.info ?: return
        // Passes the loaded info to the cover view model when the card has info.
        coverViewModel.onLandscapeInfoUpdated(info)
    }

    /**
     * Content-url and local landscapes share at once; otherwise a loading cover makes the share
     * wait, an idle cover is opened and waited for, and a busy cover without a manifest waits for
     * the info, while a busy cover with a manifest shares now.
     */
    private fun onShareClick() {
        Log2.i(LOG_TAG, "onShareClick")
        if (sharePending) return
        val card = checkNotNull(viewModel.currentLandscape.value)
        val activity = requireActivity()
        if (LandscapeInfo.isContentUrl(card.landscapeId) || LandscapeInfo.isLocal(card.landscapeId)) {
            startActivityForResult(ShareIntents.create(activity, requireLandscapeInfo()), 11)
            return
        }

        val isLoading = coverViewModel.isLoading.value
        val isLoaded = coverViewModel.isBusy.value
        Log2.i(LOG_TAG, "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
        if (coverViewModel.isLoading.value) {
            sharePending = true
        } else if (!coverViewModel.isBusy.value) {
            sharePending = true
            coverViewModel.openLandscape()
        } else {
            val info = checkNotNull(card.info)
            if (!info.hasManifest) {
                sharePending = true
                requestShare()
            }
        }

        // The progress view stays visible until one of the cover or manifest callbacks resumes or
        // drops the share.
        if (sharePending) {
            ViewUtils.setVisible(progressView, true)
            return
        }
        startShare()
    }

    /**
     * A debug flag skips the ad and reports a fixed result; otherwise the dialog is kept in
     * adLoadingDialog so pause, resume and destroy reach it, and the field is cleared once a
     * result arrives.
     */
    private fun watchVideo() {
        val activity = requireActivity()
        if (DebugFlags.fakeRewardedVideo) {
            viewModel.onRewardedVideoResult(AdState(1))
            return
        }
        val loadingDialog = AdLoadingDialog(activity)
        loadingDialog.model.getResultSignal().addLambda { e ->
            viewModel.onRewardedVideoResult(checkNotNull(e).result)
            adLoadingDialog = null
        }
        loadingDialog.start()
        adLoadingDialog = loadingDialog
    }

    /**
     * Nothing is launched when the request has no bundle; the request supplies its own result
     * code.
     */
    private fun openLandscapeUri(request: ActivityRequest) {
        val payloadState = request.bundle ?: return
        val bundle = BundleConverter.toBundle(payloadState.toMap())
        val landscapeUri = Uri.parse(request.uri)
        val intent = LandscapeIntents.createOpenIntent(requireContext(), landscapeUri, bundle)
        startActivityForResult(intent, request.code)
    }

    private fun requireLandscapeInfo(): LandscapeInfo {
        return checkNotNull(viewModel.currentLandscape.value?.info)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    /**
     * The sign-in view model handles its own results first; non-OK results return without calling
     * super, and OK results must carry data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) return
        if (resultCode != Activity.RESULT_OK) return
        checkNotNull(data)
        val result = LandscapeIntents.readLandscapeParams(data)
        // Only results for request code 4 go to the sky eraser handler.
        if (requestCode == 4) {
            viewModel.onSkyEraserResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Outside the dialog activity a rotation drops headerView, so stale header views are skipped
     * until onHeaderViewBound runs again; the header is reset in every case.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        Log2.i(LOG_TAG, "onConfigurationChanged: isPortrait=${isPortraitMode()}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        orientation = newConfig.orientation
        headerAdapter.resetHeader()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        viewModel = ViewModelProvider(this).get(LandscapeCardViewModel::class.java)
        viewModel.deleteDialog.addLambda { state: DeleteDialogRequest? ->
            showConfirmDialog(checkNotNull(state))
        }
        viewModel.onProgressViewVisibilityChanged = { show: Boolean ->
            if (show) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        viewModel.onFinish = { data: LandscapeResult ->
            val uri = data.uri
            finishWithResult(
                data.resultCode,
                BundleConverter.toBundle(data.extras.toMap()),
                if (uri != null) Uri.parse(uri) else null
            )
        }
        viewModel.onShowToast = { message: PermissionDialogResult ->
            Toast.makeText(requireActivity(), message.message, if (message.dismissible) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
        }
        viewModel.skyEraserDialog.addLambda { state: DeleteDialogRequest? ->
            showPlaceChooser(checkNotNull(state))
        }
        viewModel.bindingProperties.locationEvent.add(propertyListener)
        viewModel.bindingProperties.selectionEvent.add(chooserListener)
        viewModel.onUnlockRequested = { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProvider(this).get(CoverViewModel::class.java)
        // Hides the author label when the text is null or empty, and makes a tap on it call the
        // photo callback.
        coverViewModel.photoAuthor.addLambda { text: String? ->
            getAuthorView()?.let { ViewUtils.setVisible(it, !text.isNullOrEmpty()) }
            getAuthorView()?.text = text
            getAuthorView()?.setOnClickListener { coverViewModel.invokePhotoCallback() }
        }
        // The night and water listeners each recompute the bottom-right container after changing
        // their icon.
        coverViewModel.hasNightView.addLambda { value: Boolean? ->
            val visible = checkNotNull(value)
            nightIcon?.visibility = if (visible) View.VISIBLE else View.GONE
            updateBottomRightVisibility()
        }
        coverViewModel.hasWater.addLambda { value: Boolean? ->
            val visible = checkNotNull(value)
            waterIcon?.visibility = if (visible) View.VISIBLE else View.GONE
            updateBottomRightVisibility()
        }
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
        // the login button signs in through the store's client; its token signs the commenter in
        signInViewModel.authClient = AppServices.signInClientAccess.create(activity)
        // Sign-in intents start from this fragment, so their results come back through
        // onActivityResult.
        signInViewModel.signInLauncher = { intent, code -> startActivityForResult(intent, code) }
        signInViewModel.onTokenReceived = { token -> if (token != null) commentsViewModel.onSignInSuccess(token) }
        setOptionsMenuEnabled(true)
        viewModel.onEditLandscape = { request: ActivityRequest -> openLandscapeUri(request) }
    }

    /**
     * Tablets get no options menu here; always-shown actions are added first, then overflow
     * actions, which use the default icon color.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (Devices.isTablet()) return
        menu.clear()
        val menuState = viewModel.menuState.value
        val activity = requireActivity()
        // All items share the same order value, so within each pass they keep the order of
        // menuState.actions.
        for (action in menuState.actions.filter { it.showAsAction }) {
            val item = menu.add(0, action.id, 1, action.title)
            item.icon = IconLoader.load(activity, DialogFactory.actionToResource(action.id), -1)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        for (action in menuState.actions.filter { !it.showAsAction }) {
            val item = menu.add(0, action.id, 1, action.title)
            item.icon = IconLoader.load(
                activity,
                DialogFactory.actionToResource(action.id),
                ContextCompat.getColor(requireContext(), R.color.default_icon_color)
            )
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuItems.showOptionalIcons(menu)
        tintToolbarChildren()
    }

    /**
     * Dismisses the dialog, releases the share controller and thumbnail renderer, and removes the
     * comment observers only if a header was bound, because onHeaderViewBound added them.
     */
    override fun onDestroyView() {
        val dialog = dialog
        if (dialog != null) {
            dialog.dismiss()
            this.dialog = null
        }
        coverShareController.release()
        val thumbnailOwner = thumbnailOwner
        if (thumbnailOwner != null) {
            thumbnailOwner.dispose()
            this.thumbnailOwner = null
        }
        if (DebugFlags.isSignInSupported) {
            signInViewModel.cancelAccessTokenRequest()
        }
        if (headerView != null) {
            commentsViewModel.isSendingSignal.removeLambda(commentsLoadingObserver)
            commentsViewModel.comments.removeLambda(commentsObserver)
        }
        adLoadingDialog?.dispose()
        adLoadingDialog = null
        viewModel.currentLandscape.removeLambda { card: LandscapeItem? -> bindProperties(card) }
        // The view model is disposed and headerView cleared before super, so no header accessor
        // runs on the destroyed view.
        viewModel.dispose()
        headerView = null
        super.onDestroyView()
    }

    /**
     * When hidden, restores the saved status bar color and unlocks the orientation; when shown
     * again in portrait layouts it restores the black status bar.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortraitMode = isPortraitMode()
        if (hidden) {
            activity.window.statusBarColor = originalStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortraitMode) {
            activity.window.statusBarColor = landscapeStatusBarColor
        }
    }

    /**
     * Two ids have their own handlers, the listed ids go to the view model, and anything else goes
     * to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> {
                showSurpriseMenu()
                return true
            }
            16 -> {
                onShareClick()
                return true
            }
            1, 4096, 65536, 1048576, 16777216, 268435456 -> {
                viewModel.onMenuItemSelected(item.itemId)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pauses the pending ad dialog with the fragment, and onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        adLoadingDialog?.model?.pause()
    }

    override fun onResume() {
        super.onResume()
        adLoadingDialog?.model?.resume()
    }

    /**
     * The view model's onResume runs in onStart, before the header is bound, which is why
     * onHeaderViewBound calls onLicenseChanged again.
     */
    override fun onStart() {
        super.onStart()
        viewModel.onResume()
    }

    /**
     * Each landscape update refreshes the cover in portrait layouts or the thumbnail otherwise,
     * but only once the header exists; properties are bound on every update.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.currentLandscape.addLambda { value: LandscapeItem? ->
            val card = checkNotNull(value)
            if (headerView != null) {
                if (isPortraitMode()) {
                    coverViewModel.onItemUpdated(card)
                } else {
                    setupThumbnail()
                }
            }
            bindProperties(card)
        }
        viewModel.onVideoSectionUpdated = { visible: Boolean -> setVideoSectionVisible(visible) }
        viewModel.onOpenButtonUpdated = { state: ProgressState -> bindButton(state) }
        viewModel.onUnlockButtonUpdated = { state: ProgressState -> bindUnlockButton(state) }
        viewModel.onManifestReady = { success: Boolean -> onManifestLoaded(success) }
        val arguments = requireArguments()
        val map = BundleMapper.toMap(arguments)
        // The arguments become the view model's input; if no current landscape results, no child
        // fragments are created.
        viewModel.onViewCreated(Bundle2(map))
        val card = viewModel.currentLandscape.value ?: return
        // Passes comment loading states to the footer adapter.
        val commentsStatusListener: (LoadState2) -> Unit = { status ->
            if (recyclerView.isComputingLayout) {
                Log2.error(
                    LOG_TAG,
                    "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView.isComputingLayout
                )
                // the footer can't be updated while the list is laid out
                recyclerView.post { footerAdapter.setState(status) }
            } else {
                footerAdapter.setState(status)
            }
        }
        // Restored child fragments come back without this listener, so it is attached again after
        // recreation.
        if (savedInstanceState != null) {
            (childFragmentManager.findFragmentByTag("CommentsFragment") as? CommentsFragment)?.selectionListener = commentsStatusListener
        }
        // On a first creation the three child fragments are added with commit, which runs later,
        // so their tag lookups only succeed once the transactions have run.
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(card)
            childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commit()
            val commentsFragment = CommentsFragment.newInstance(LandscapeServer.getShortId(card.landscapeId), commentHex)
            childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commit()
            commentsFragment.selectionListener = commentsStatusListener
            val commentEditFragment = CommentInputFragment()
            childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commit()
        }
    }

    override fun onBackPressed(): Boolean {
        if (viewModel.handleBackPressed()) {
            return true
        }
        return super.onBackPressed()
    }

    /**
     * Debug builds report any orientation other than portrait or landscape; the reply fragment is
     * added with commitNow so bindView can follow straight away.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log2.i(LOG_TAG, "createContentView: isPortrait=" + isPortraitMode())
        val orientation = resources.configuration.orientation
        val isUnexpected = orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_LANDSCAPE
        if (DebugFlags.isDebug && isUnexpected) {
            CrashReporter.recordException(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity
        val replyFragment = CommentInputFragment()
        val sendContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)!!
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        replyFragment.bindView(sendContainer)
        coverShareController = LandscapeCoverShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        recyclerView.setOnTouchListener { _, event -> handleTouchEvent(event) }
        // Shared stable ids require every child adapter to report stable ids, and isolated view
        // types keep each adapter's view types apart.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val concatAdapter = ConcatAdapter(config)
        concatAdapter.addAdapter(createHeaderAdapter())
        concatAdapter.addAdapter(CommentsAdapter())
        val footerListener = object : RetryViewHolder.OnRetryListener {
            override fun onRetry() {
                commentsViewModel.reloadComments()
            }
        }
        val footerAdapter = FooterAdapter()
        footerAdapter.setHasStableIds(true)
        footerAdapter.setRetryListener(footerListener)
        concatAdapter.addAdapter(footerAdapter)
        val placeholderAdapter = PlaceholderAdapter()
        placeholderAdapter.setHasStableIds(true)
        concatAdapter.addAdapter(placeholderAdapter)
        recyclerView.adapter = concatAdapter
        // Adds one placeholder more than fit on the screen; a 2000 px screen with 120 px
        // placeholders gives 17, and commentsObserver clears them.
        if (myScrollToComments) {
            // fill the screen with placeholders so the comments can be scrolled to the top
            val placeholderHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            placeholderAdapter.setItemCount(resources.displayMetrics.heightPixels / placeholderHeight + 1)
        }
        return rootView
    }

    /**
     * removeAll drops every listener on both cover signals; the sign-in observer is removed only
     * if onCreate assigned commentsViewModel.
     */
    override fun onDestroy() {
        coverViewModel.isLoading.removeAll()
        coverViewModel.isBusy.removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.isLoggedInSignal.removeLambda(signInObserver)
        }
        super.onDestroy()
    }
}
