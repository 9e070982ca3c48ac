/*
 * Shows like and download counts for a landscape, driven by a ServerInfoViewModel shared with the
 * parent fragment. onCreate gets the view model and installs two listeners. stateListener switches
 * the page between loading placeholders and loaded counts. actionListener swaps the like button
 * for a progress view while a like is in flight. bindRootView must receive the inflated layout
 * before any listener fires, because every view getter reads rootView. onDestroyView detaches both
 * listeners and resets the view model.
 */
package app.serverinfo

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.common.App
import app.common.Log2
import app.cover.ServerInfoViewModel
import app.pritavan.LandscapeItem
import yo.app.R
import app.util.Bundle2
import bundle.BundleMapper
import app.data.result.LoadState
import views.ViewUtils
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Landscape info page with likes and other server information.
 */
class ServerInfoFragment : Fragment() {
    private val logTag = "ServerInfoFragment"
    /**
     * Set only by bindRootView; any view getter used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ViewGroup
    /**
     * Assigned in onCreate, so bindRootView must run after onCreate.
     */
    private lateinit var viewModel: ServerInfoViewModel

    /**
     * The getter views look their target up on every access rather than caching it. The !! throws
     * if the layout lacks the id.
     */
    private val downloadsSection: View
        get() {
            return rootView.findViewById<View>(R.id.downloads)!!
        }

    private val likeButton: CompoundButton
        get() {
            return rootView.findViewById<CompoundButton>(R.id.like_button)!!
        }

    private val likeCountView: TextView
        get() {
            return likesSection.findViewById<TextView>(R.id.like_count)!!
        }

    private val likeCountStub: View
        get() {
            return likesSection.findViewById<View>(R.id.like_count_stub)!!
        }

    private val progressView: View
        get() {
            return likesSection.findViewById<View>(R.id.progress)!!
        }

    private val likesSection: View
        get() {
            return rootView.findViewById<View>(R.id.likes_section)!!
        }

    private val downloadsCountView: TextView
        get() {
            return downloadsSection.findViewById<TextView>(R.id.downloads_count)!!
        }

    private val downloadsLoadingView: View
        get() {
            return downloadsSection.findViewById<View>(R.id.downloads_count_loading)!!
        }

    /**
     * Both the section and the button are disabled, so neither tap path can toggle the like while
     * loading.
     */
    private fun setLikeSectionClickable(clickable: Boolean) {
        likesSection.setClickable(clickable)
        likeButton.setClickable(clickable)
    }

    private fun onLikeChanged(like: Boolean) {
        Log2.i(logTag, "onLikeChanged: liked=$like")
        viewModel.sendLike(like)
    }

    /**
     * The spinner and the count are shown one at a time, never together.
     */
    private fun setDownloadsLoading(loading: Boolean) {
        ViewUtils.setVisible(downloadsLoadingView, loading)
        ViewUtils.setVisible(downloadsCountView, !loading)
    }

    private fun showLoaded() {
        setLikesLoading(false)
        setDownloadsLoading(false)
        setLikeSectionClickable(true)
    }

    private fun showLoading() {
        setLikesLoading(true)
        setDownloadsLoading(true)
        setLikeSectionClickable(false)
    }

    private fun setLikesLoading(loading: Boolean) {
        ViewUtils.setVisible(likeCountView, !loading)
        ViewUtils.setVisible(likeCountStub, loading)
    }

    private fun updateLikesSection() {
        val activity = requireActivity()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            likeButton.background = ContextCompat.getDrawable(activity, R.drawable.like_selector)
        }
        // checkNotNull throws IllegalStateException if info is still null. The callers run this
        // only after a non-loading state arrives.
        val info: LandscapeInfo = checkNotNull(viewModel.landscapeItem.info)
        // The listener is removed before the stored state is applied. Otherwise setting isChecked
        // would call onLikeChanged and send the like again.
        likeButton.setOnCheckedChangeListener(null)
        likeButton.isChecked = info.isLiked()
        likeButton.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onLikeChanged(isChecked) }
        // A tap anywhere in the section flips the button, and the flip goes through the
        // checked-change listener to sendLike.
        likesSection.setOnClickListener { v: View? -> likeButton.isChecked = !likeButton.isChecked }
        val serverInfo = info.serverInfo
        // Shows "?" when the server info is missing; otherwise it shows the like count formatted
        // by App.formatCompactNumber.
        val likesCountLabel = if (serverInfo != null) App.formatCompactNumber(serverInfo.likesCount.toLong()) else "?"
        likeCountView.text = likesCountLabel
        Log2.i(logTag, "updateLikesSection: liked=" + info.isLiked() + ", count=" + likesCountLabel)
    }

    private fun updateServerInfoSection() {
        updateLikesSection()
        val info: LandscapeInfo = checkNotNull(viewModel.landscapeItem.info)
        val serverInfo = info.serverInfo
        // This repeats the lookup done by the downloadsSection getter.
        val downloadsSection = rootView.findViewById<View>(R.id.downloads)!!
        val canBeLiked = viewModel.canBeLiked()
        // The downloads section is shown only when the view model says the landscape can be liked.
        ViewUtils.setVisible(downloadsSection, canBeLiked)
        val downloadsLabel = if (serverInfo != null) App.formatCompactNumber(serverInfo.downloadsCount.toLong()) else "?"
        (downloadsSection.findViewById<View>(R.id.downloads_count)!! as TextView)
            .setText(downloadsLabel)
        Log2.i(logTag, "updateServerInfoSection: downloads=$downloadsLabel")
    }

    /**
     * Reads the "item" argument written by newInstance, converts it through BundleMapper into a
     * Bundle2 and initializes the view model from it. It also sets the initial visibility of the
     * downloads section.
     */
    fun bindRootView(view: View) {
        this.rootView = view as ViewGroup
        val args = BundleMapper.toMap(requireArguments())
        viewModel.initFromArgs(Bundle2(args))
        ViewUtils.setVisible(downloadsSection, viewModel.canBeLiked())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the parent fragment shares one view model instance with the parent and its
        // other children. requireParentFragment throws IllegalStateException if this fragment is
        // not nested.
        val factory = ViewModelProvider(requireParentFragment())
        this.viewModel = factory.get(ServerInfoViewModel::class.java)
        // A loading state shows placeholders and locks the like controls. Any other state reveals
        // the counts and fills them from the loaded info.
        viewModel.stateListener = { state: LoadState -> if (state.isLoading()) showLoading() else {
            showLoaded()
            updateServerInfoSection()
        } }
        // While a like request is loading, the progress view replaces the button. Afterwards the
        // button returns and is re-synced with the stored liked state.
        viewModel.actionListener = { state: LoadState -> if (state.isLoading()) {
            ViewUtils.setVisible(progressView, true)
            ViewUtils.setVisible(likeButton, false)
            setLikeSectionClickable(false)
        } else {
            ViewUtils.setVisible(progressView, false)
            ViewUtils.setVisible(likeButton, true)
            setLikeSectionClickable(true)
            updateLikesSection()
        } }
    }

    override fun onDestroyView() {
        // The listeners are cleared first so that later view-model callbacks cannot touch views
        // that are being destroyed.
        viewModel.stateListener = null
        viewModel.actionListener = null
        viewModel.reset()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(item: LandscapeItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            // Stores the item as JSON under "item", the key bindRootView reads back through
            // requireArguments.
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }
}
