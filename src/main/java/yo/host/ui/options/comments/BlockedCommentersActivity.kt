/*
 * Shows the commenters held by BlockedCommentersViewModel in a RecyclerView, with progress and
 * retry sections. initContent sets up the toolbar and an empty adapter, gets the view model, and
 * registers the result and title lambdas and an item event listener before calling initialize.
 * Each Resource state switches which section is visible, and a successful result replaces the
 * adapter's list as a whole. The view model's per-item events notify single rows. An unblock click
 * goes from the view holder through the adapter's listener to viewModel.onUnblockClick(position).
 * The lambdas are removed in onPreDestroy.
 */
package yo.host.ui.options.comments

import app.activity.BaseHostActivity
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import comments.BlockedCommenter
import app.options.comments.BlockedCommentersViewModel
import app.host.YoHost
import app.locale.Localizer
import app.data.result.Resource
import views.ViewUtils
import yo.app.R
import yo.lib.android.view.ProgressView

class BlockedCommentersActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener) {
    private lateinit var viewModel: BlockedCommentersViewModel

    /**
     * A null Resource makes checkNotNull throw. Each section's visibility is set from its own
     * state flag on every emission.
     */
    private val resultObserver: (Resource<List<BlockedCommenter>>?) -> Unit = { value: Resource<List<BlockedCommenter>>?
        ->
        val result = checkNotNull(value)
        ViewUtils.setVisible(findProgressView(), result.isLoading())
        ViewUtils.setVisible(retrySection, result.isFailed())
        ViewUtils.setVisible(findListView(), result.isSuccess())
        if (result.isLoading()) {
            findProgressView().setText(Localizer.translate("Please wait..."))
        } else if (result.isFailed()) {
            findMessageView().text = result.error ?: Localizer.translate("Error")
            findRetryButton().text = Localizer.translate("Retry")
            // Each failed emission sets a new listener, and it replaces the previous one because a
            // View keeps a single click listener.
            findRetryButton().setOnClickListener {
                viewModel.reloadCommenters()
            }
        } else if (result.isSuccess()) {
            setCommenters(checkNotNull(result.data))
        }
    }

    private val titleObserver: (String?) -> Unit = { value: String? ->
        title = value
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findListView().layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findListView().setAdapter(CommenterAdapter(listOf()))
        // This must be set before any holder is created, because onCreateViewHolder copies the
        // listener into each new holder. Setting it later would not reach holders that already
        // exist.
        getCommenterAdapter().setItemClickListener { position ->
            viewModel.onUnblockClick(position)
        }

        // ViewModelProvider scoped to this activity returns the same instance across configuration
        // changes.
        viewModel = ViewModelProvider(this).get(BlockedCommentersViewModel::class.java)
        viewModel.commentersState.addLambda(resultObserver)

        // changed is tested first, so an event with both flags set only notifies a change.
        viewModel.setListener { event ->
            if (event.changed) {
                getCommenterAdapter().notifyItemChanged(event.index)
            } else if (event.removed) {
                getCommenterAdapter().notifyItemRemoved(event.index)
            }
        }

        viewModel.title.addLambda(titleObserver)

        // This call comes last, after both lambdas and the event listener are in place.
        viewModel.initialize(intent.extras)
    }

    override fun onPreDestroy() {
        // The observers are removed here because they were registered without a lifecycle owner.
        viewModel.commentersState.removeLambda(resultObserver)
        viewModel.title.removeLambda(titleObserver)
        super.onPreDestroy()
    }

    /**
     * The whole list is swapped, so there is no finer-grained range to notify.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setCommenters(commenters: List<BlockedCommenter>) {
        getCommenterAdapter().setCommenters(commenters)
        getCommenterAdapter().notifyDataSetChanged()
    }

    private fun getCommenterAdapter(): CommenterAdapter {
        // The cast relies on the CommenterAdapter installed in initContent. It throws if another
        // adapter is set or none is set.
        return checkNotNull(findListView().adapter) as CommenterAdapter
    }

    private fun findMessageView(): TextView = retrySection.findViewById<TextView>(R.id.message)!!

    private fun findListView(): RecyclerView = findViewById<RecyclerView>(R.id.list)!!

    private fun findProgressView(): ProgressView = findViewById<ProgressView>(R.id.progress)!!

    private fun findRetryButton(): Button = retrySection.findViewById<Button>(R.id.button)!!

    /**
     * This getter runs findViewById on every access instead of caching the view.
     */
    private val retrySection: View
        get() = findViewById<View>(R.id.retry)!!

    private class CommenterAdapter(private var commenters: List<BlockedCommenter>) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var itemClickListener: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = ViewUtils.inflater(parent).inflate(R.layout.commenter_list_item, parent, false)
            val viewHolder = CommenterViewHolder(view)
            // The holder keeps the listener it was given here, so replacing the adapter's listener
            // later does not affect existing holders.
            viewHolder.setClickListener(this.itemClickListener)
            return viewHolder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        override fun getItemCount(): Int = commenters.size

        fun setCommenters(commenters: List<BlockedCommenter>) {
            this.commenters = commenters
        }

        fun setItemClickListener(listener: ((Int) -> Unit)?) {
            itemClickListener = listener
        }
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var clickListener: ((Int) -> Unit)? = null

        fun bind(commenter: BlockedCommenter) {
            findNameView().text = commenter.name()
            // isBlocked drives both views: the button's visibility comes from its negation, and
            // the spinner's from the flag itself.
            ViewUtils.setVisibleShown(findUnblockButton(), !commenter.isBlocked)
            findUnblockButton().text = Localizer.translate("Unblock")
            findUnblockButton().setOnClickListener {
                // bindingAdapterPosition is NO_POSITION once the holder is detached from the
                // adapter, for example after notifyItemRemoved. Checking it drops a click on a row
                // that is going away.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    clickListener?.invoke(bindingAdapterPosition)
                }
            }

            ViewUtils.setVisible(findSpinner(), commenter.isBlocked)
        }

        private fun findUnblockButton(): Button = itemView.findViewById<Button>(R.id.button)!!

        private fun findNameView(): TextView = itemView.findViewById<TextView>(R.id.text)!!

        private fun findSpinner(): View = itemView.findViewById<View>(R.id.progress)!!

        fun setClickListener(listener: ((Int) -> Unit)?) {
            clickListener = listener
        }
    }
}
