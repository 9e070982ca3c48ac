/*
 * Hosts a comment thread inside a parent fragment. It builds a tree of CommentTreeNode groups and
 * CommentAdapterItem rows in a CommentsAdapter from LogEntry data held by a CommentsViewModel that
 * it shares with the parent. setUp must run first: it fills the lateinit fields, registers the
 * observers and callbacks, and hands the fragment arguments to the view model. After that the view
 * model drives the tree through populateComments, insertReply, insertComment and the menu flow.
 * Deletes take a row out at once and offer a snackbar undo that calls restoreComment, and
 * onDestroy detaches the observers.
 */
package app.comments2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.Bundle2
import bundle.BundleMapper
import com.google.android.material.snackbar.Snackbar
import app.data.result.CommentMenuOption
import app.data.result.LoadState2
import app.auth.google.CommentAdapterItem
import app.comments2.CommentsAdapterListener
import comments.CommentsViewModel
import comments.LogEntry
import commentsres.BoolIds
import app.res.LayoutIds
import app.res.ServerInfoDrawables
import app.res.StyleIds
import app.locale.Localizer
import app.log.Logger
import treeadapter.TreeItem

class CommentsFragment : Fragment() {
   /**
    * Observes the sending signal and ignores its value. The full refresh is queued on the list
    * view rather than run inside the observer call.
    */
   private val onExpandedChanged: (Boolean?) -> Unit =
       {
           val v = parentListView
           v.post { commentsAdapter.notifyDataSetChanged() }
       }
   /**
    * Null states are dropped. Each non-null state goes to selectionListener when one is set.
    */
   private val onSelectedChanged: (LoadState2?) -> Unit =
       {
           if (it != null) {
               selectionListener?.invoke(it)
           }
       }
   /**
    * The list only fills the adapter while it is empty. When rows already exist, a non-empty list
    * is ignored and an empty one clears the adapter. A null value throws IllegalStateException.
    */
   private val onCommentsChanged: (List<LogEntry>?) -> Unit =
       {
           val l = it ?: error("Required value was null.")
           if (commentsAdapter.getItemCount() == 0) {
               populateComments(l)
           } else if (l.isEmpty()) {
               commentsAdapter.clear()
           }
       }

   /**
    * Observes the logged-in signal: true disables sending in the child edit fragment, e.g. true →
    * setSendEnabled(false). Nothing happens if that child is absent, and a null value throws.
    */
   private val onLoadingChanged: (Boolean?) -> Unit =
       {
           val b = it ?: error("Required value was null.")
           findEditFragment()?.setSendEnabled(!b)
       }
   /**
    * Turns adapter row events into view-model calls. Each pos is an adapter position.
    */
   private val adapterListener =
       object : CommentsAdapterListener {
           override fun onShowMore(
               pos: Int,
               item: CommentAdapterItem,
           ) {
               Logger.i("CommentsFragment", "onShowMore: pos=$pos, item=${item.comment}")
               // The item is flagged and its row redrawn before the request starts, so the row
               // shows its loading state. CommentsLoadMoreCallback gets the item, this fragment
               // and pos so it can update them afterwards.
               item.isLoading = true
               commentsAdapter.notifyItemChanged(pos)
               viewModel.loadReplies(item.comment, CommentsLoadMoreCallback(item, this@CommentsFragment, pos))
           }

           override fun onShowMenu(
               view: View,
               pos: Int,
               item: LogEntry,
           ) {
               Logger.i("CommentsFragment", "onShowMenu: pos=$pos, item=${item}")
               // The menu is not shown directly. showCommentMenu first asks the view model for the
               // options.
               showCommentMenu(view, pos, item)
           }

           override fun onReply(
               pos: Int,
               item: LogEntry,
           ) {
               Logger.i("CommentsFragment", "onReply: pos=$pos, item=${item}")
               // Only the position is reported here. The reply row is added later by insertReply,
               // through the setOnItemClick callback wired in setUp.
               viewModel.notifyItemClicked(pos)
           }

           override fun onShare(
               pos: Int,
               item: CommentAdapterItem,
           ) {
               viewModel.share(item.comment)
           }
       }

   /**
    * These are set only by setUp. Any member that reads them before that throws
    * UninitializedPropertyAccessException.
    */
   internal lateinit var parentListView: RecyclerView
   internal lateinit var commentsAdapter: CommentsAdapter
   internal lateinit var viewModel: CommentsViewModel

   var selectionListener: ((LoadState2) -> Unit)? = null

   /**
    * Cleared whenever a delete snackbar appears and set when its Undo is pressed, so it tells
    * whether the latest removal was undone.
    */
   internal var undoPending: Boolean = false

   /**
    * Swaps a plain item for a group wrapping it in the same slot, so that it can hold replies. The
    * item must have a parent, otherwise IllegalStateException is thrown.
    */
   internal fun replaceWithGroup(item: CommentAdapterItem): CommentTreeNode {
       val parentGroup = item.parent ?: error("Required value was null.")
       val index = parentGroup.indexOf(item)
       parentGroup.remove(item)
       return insertGroupAt(item, parentGroup, index)
   }

   private fun insertGroupAt(
       item: CommentAdapterItem,
       parentGroup: CommentTreeNode,
       index: Int,
   ): CommentTreeNode {
       // The item is linked back to its new group and the group is expanded, so its children show
       // at once.
       val group = CommentTreeNode(item)
       item.group = group
       // The index counts from 1 (TreeNode.indexOf), so index 3 goes back to slot 2; an index past
       // the end appends.
       if (index > parentGroup.childCount()) {
           parentGroup.add(group)
       } else {
           parentGroup.insert(index - 1, group)
       }
       group.isExpanded = true
       return group
   }

   /**
    * Removes the row at pos from the tree and returns its item so an undo can restore it. A
    * top-level row drops its whole group from the adapter. A row whose comment has children drops
    * its group node from the parent. A leaf is removed alone. The cast throws ClassCastException
    * if the row is not a CommentAdapterItem.
    */
   internal fun takeItemAt(pos: Int): CommentAdapterItem {
       var item =
           commentsAdapter.getItem(pos) as CommentAdapterItem
       val parent = item.parent
       if (parent == null) {
           val group = commentsAdapter.getGroupForPosition(pos)
           commentsAdapter.removeGroup(group)
       } else if (!item.comment.children.isEmpty()) {
           item.group?.let { group -> parent.remove(group) }
       } else {
           parent.remove(item)
       }
       return item
   }

   /**
    * A fragment of another type under this tag would make the cast throw. No fragment under the
    * tag gives null.
    */
   internal fun findEditFragment(): CommentInputFragment? {
       (childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentInputFragment?)
           ?.let { return it }
       return null
   }

   internal fun insertComment(
       pos: Int,
       comment: LogEntry,
   ) {
       // tag carries the parent id. Null makes the comment a top-level group, appended when pos is
       // at or past the adapter count.
       val parentId = comment.tag
       // A comment without a parent id becomes a new top-level group
       if (parentId == null) {
           val adapterItem = CommentAdapterItem(parentComment = null, comment = comment, collectionLevel = 1, listener = adapterListener)
           val group = CommentTreeNode(adapterItem)
           adapterItem.group = group
           if (pos >= commentsAdapter.getCount()) {
               commentsAdapter.addItem(group)
           } else {
               commentsAdapter.insertItem(pos, group)
           }
           group.isExpanded = true
       } else {
           // For a reply, the row just above pos is taken as the parent. pos must therefore be at
           // least 1, and that row must be a CommentAdapterItem.
           val existingAt =
               commentsAdapter.getItem(pos - 1) as CommentAdapterItem
           var newItem:
               TreeItem
           // A comment with children gets its own group so they can nest under it. A childless
           // comment stays a plain row one level deeper than its parent.
           if (comment.children.isEmpty()) {
               newItem =
                   CommentAdapterItem(
                       parentComment = existingAt.comment,
                       comment = comment,
                       collectionLevel = existingAt.collectionLevel + 1,
                       listener = adapterListener,
                       parentGroup = existingAt.group,
                   )
           } else {
               val ni =
                   CommentAdapterItem(
                       parentComment = existingAt.comment,
                       comment = comment,
                       collectionLevel = existingAt.collectionLevel + 1,
                       listener = adapterListener,
                       parentGroup = existingAt.group,
                   )
               val group = CommentTreeNode(ni)
               ni.group = group
               newItem = group
           }
           // The slot is the comment's index among its parent's children, compared with
           // groupCount, e.g. index 2 with 2 groups appends. If the comment is not listed there,
           // or the parent row has no group, the new item is dropped.
           val idx = existingAt.comment.children.indexOf(comment)
           if (idx == -1) return
           val parentGroup = existingAt.group ?: return
           if (idx >= parentGroup.groupCount()) {
               parentGroup.add(newItem)
           } else {
               parentGroup.insert(idx, newItem)
           }
           if (newItem is CommentTreeNode) {
               newItem.isExpanded = true
           }
       }
   }

   internal fun insertReply(
       pos: Int,
       comment: LogEntry,
   ) {
       // -1 puts the comment at the very top as a level-1 row without a group.
       if (pos == -1) {
           commentsAdapter.insertItem(0, CommentAdapterItem(parentComment = null, comment = comment, collectionLevel = 1, listener = adapterListener, parentGroup = null))
       } else {
           val existingAt =
               commentsAdapter.getItem(pos) as CommentAdapterItem
           // The reply is appended to the parent's group when that group exists or the comment has
           // more than one child. If the group is still null here, nothing is added.
           if (comment.children.size > 1 || existingAt.group != null) {
               val group = existingAt.group
               if (group == null) return
               if (group is CommentTreeNode) {
                   group.add(CommentAdapterItem(parentComment = existingAt.comment, comment = comment, collectionLevel = existingAt.collectionLevel + 1, listener = adapterListener, parentGroup = group))
               }
           } else {
               // First reply: turn the plain item into an expandable group
               val parentGroup = existingAt.parent ?: return
               // The same swap as replaceWithGroup, done on the first reply so the parent row
               // becomes expandable.
               val index = parentGroup.indexOf(existingAt)
               parentGroup.remove(existingAt)
               val group = CommentTreeNode(existingAt)
               existingAt.group = group
               if (index > parentGroup.childCount()) {
                   parentGroup.add(group)
               } else {
                   parentGroup.insert(index - 1, group)
               }
               group.isExpanded = true
           }
       }
   }

   @SuppressLint("RestrictedApi")
   internal fun showPopupMenu(
       view: View,
       pos: Int,
       item: LogEntry,
       options: List<CommentMenuOption>,
   ) {
       // A boolean resource decides whether the popup is themed with the StyleIds style or uses
       // the plain activity.
       val useWrapper = resources.getBoolean(BoolIds.resId)
       val popup =
           if (useWrapper) {
               val wrapper = ContextThemeWrapper(activity, StyleIds.resId)
               PopupMenu(wrapper, view)
           } else {
               PopupMenu(requireActivity(), view)
           }
       popup.inflate(LayoutIds.firstResId)
       val menu = popup.menu
       // The inflated entries are cleared, so only the passed options appear. Each option's resId
       // becomes the item id that onPopupMenuItemClick and menuIconFor map.
       menu.clear()
       options.forEachIndexed { _, option ->
           menu.add(Menu.NONE, option.resId, Menu.NONE, option.label).setIcon(menuIconFor(option))
       }
       popup.setOnMenuItemClickListener { menuItem -> onPopupMenuItemClick(this, pos, menuItem) }
       val vm = viewModel
       // These view-model callbacks are set again each time a menu opens. They capture this view,
       // pos and item.
       vm.setOnBanPrompt { p, msg -> showDeleteConfirm(p, msg) }
       vm.setOnBlockPrompt { p, msg -> showBanConfirm(p, msg) }
       vm.setShowCommentActionsPopup { p ->
           val removed = takeItemAt(p)
           undoPending = false
           Snackbar
               .make(view, Localizer.get("Comment deleted"), Snackbar.LENGTH_SHORT)
               .also { snackbar ->
                   snackbar.setAction(Localizer.get("Undo")) {
                       Logger.i("CommentsFragment", "snackbar: undo")
                       undoPending = true
                       restoreComment(p, removed)
                   }
                   snackbar.addCallback(SnackbarDismissCallback(p, this, item))
                   snackbar.show()
               }
       }
       // MenuPopupHelper is a restricted AppCompat API, hence the lint suppression. It displays
       // the PopupMenu's own menu with icons forced visible, in place of popup.show().
       val menuBuilder = popup.menu as MenuBuilder
       val menuHelper = MenuPopupHelper(requireActivity(), menuBuilder, view)
       menuHelper.setForceShowIcon(true)
       menuHelper.show()
   }

   private fun onPopupMenuItemClick(
       fragment: CommentsFragment,
       pos: Int,
       menuItem: MenuItem,
   ): Boolean {
       // The ids follow the same 0–4 scheme as menuIconFor. Any other id does nothing but is still
       // reported as handled.
       val vm = fragment.viewModel
       when (menuItem.itemId) {
           0 -> vm.notifyItemClicked(pos)
           1 -> vm.notifyPositionSelected(pos)
           2 -> vm.shareComment(pos)
           3 -> vm.requestBlock(pos)
           4 -> vm.requestShadowBan(pos)
       }
       return true
   }

   private fun menuIconFor(option: CommentMenuOption): Drawable? {
       // An id outside 0–4 gives no icon, so that entry shows without one.
       val resId =
           when (option.resId) {
               0 -> ServerInfoDrawables.replyIcon
               1 -> ServerInfoDrawables.selectIcon
               2 -> ServerInfoDrawables.shareIcon
               3 -> ServerInfoDrawables.blockIcon
               4 -> ServerInfoDrawables.shadowBanIcon
               else -> return null
           }
       return ContextCompat.getDrawable(requireActivity(), resId)
   }

   internal fun populateComments(comments: List<LogEntry>) {
       // Each comment becomes an expanded level-1 group appended in list order. Existing rows are
       // kept, so the new groups follow them.
       val startTime = System.currentTimeMillis()
       for (c in comments) {
           val adapterItem = CommentAdapterItem(parentComment = null, comment = c, collectionLevel = 1, listener = adapterListener)
           val group = CommentTreeNode(adapterItem)
           adapterItem.group = group
           commentsAdapter.addItem(group)
           group.isExpanded = true
       }
       Logger.i("CommentsFragment", "populateComments: fininshed in ${System.currentTimeMillis() - startTime} ms ")
   }

   internal fun removeFromGroup(item: CommentAdapterItem) {
       // Both parent and group must be set, otherwise IllegalStateException is thrown. The group's
       // position is read before removal, and insertGroupAt then places a new group around the
       // item there.
       val parent = item.parent ?: error("Required value was null.")
       val group = item.group ?: error("Required value was null.")
       val index = parent.positionOf(group)
       parent.remove(group)
       insertGroupAt(item, parent, index)
   }

   internal fun restoreComment(
       idx: Int,
       item: CommentAdapterItem,
   ) {
       // A nested item goes back under its own parent at idx, appended when idx is at or past
       // groupCount. An item that had a group gets a new group node, expanded after insertion.
       var toAdd: TreeItem = item
       val parent = item.parent
       if (parent != null) {
           if (item.group != null) {
               val group = CommentTreeNode(item)
               item.group = group
               toAdd = group
           }
           if (idx >= parent.groupCount()) {
               parent.add(toAdd)
           } else {
               parent.insert(idx, toAdd)
           }
           if (toAdd is CommentTreeNode) {
               toAdd.isExpanded = true
           }
           return
       }
       // For a top-level item idx only acts as a guard. The slot comes from the comment's index in
       // the view model's current list, e.g. the third comment → insertItem(2). It returns when
       // the list is null or does not hold the comment.
       if (idx == -1) return
       val comment = item.comment
       val group = CommentTreeNode(item)
       item.group = group
       val comments = viewModel.getComments().getValue() as List<LogEntry>? ?: return
       val i = comments.indexOf(comment)
       if (i == -1) return
       if (i >= commentsAdapter.getCount()) {
           commentsAdapter.addItem(group)
           group.isExpanded = true
       } else {
           commentsAdapter.insertItem(i, group)
           group.isExpanded = true
       }
   }

   internal fun sendEmail(
       subj: String,
       message: CharSequence,
   ) {
       // A SENDTO mailto intent with a fixed recipient, subject and body goes through a chooser.
       // When no app can handle it, a toast is shown and the exception goes no further.
       val emailIntent = Intent("android.intent.action.SENDTO")
       emailIntent.setType("message/rfc822")
       emailIntent.setData(Uri.parse("mailto:"))
       emailIntent.putExtra("android.intent.extra.EMAIL", arrayOf("abuse@mail.example"))
       emailIntent.putExtra("android.intent.extra.SUBJECT", subj)
       emailIntent.putExtra("android.intent.extra.TEXT", message)
       try {
           startActivity(Intent.createChooser(emailIntent, "Send mail..."))
       } catch (_: ActivityNotFoundException) {
           Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
       }
   }

   internal fun showDeleteConfirm(
       pos: Int,
       message: String,
   ) {
       // The dialog cannot be dismissed by back or an outside tap. OK calls the view model's
       // banUser with pos, and Cancel does nothing.
       val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
       builder.setMessage(message)
           .setPositiveButton(
               "OK",
           ) { di, which -> onDeleteConfirmed(this, pos, di, which) }
       builder.setNegativeButton(
           Localizer.get("Cancel"),
       ) { di, which -> ignoreDialogClick(di, which) }
       builder.setCancelable(false)
       builder.create().show()
   }

   private fun onDeleteConfirmed(
       fragment: CommentsFragment,
       pos: Int,
       di: DialogInterface,
       which: Int,
   ) {
       val vm = fragment.viewModel
       vm.banUser(pos)
   }

   private fun ignoreDialogClick(
       di: DialogInterface,
       which: Int,
   ) {
   }

   internal fun showBanConfirm(
       pos: Int,
       message: String,
   ) {
       // Built the same way as showDeleteConfirm, but OK calls the view model's cancelSignIn with
       // pos.
       val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
       builder.setMessage(message)
           .setPositiveButton(
               "OK",
           ) { di, which -> onBanConfirmed(this, pos, di, which) }
       builder.setNegativeButton(
           Localizer.get("Cancel"),
       ) { di, i -> ignoreBanDialogClick(di, i) }
       builder.setCancelable(false)
       builder.create().show()
   }

   private fun onBanConfirmed(
       fragment: CommentsFragment,
       pos: Int,
       di: DialogInterface,
       which: Int,
   ) {
       val vm = fragment.viewModel
       vm.cancelSignIn(pos)
   }

   private fun ignoreBanDialogClick(
       di: DialogInterface,
       which: Int,
   ) {
   }

   internal fun showCommentMenu(
       view: View,
       pos: Int,
       item: LogEntry,
   ) {
       val vm = viewModel
       // The callback is registered before the request, so options delivered even during
       // showCommentActions reach showPopupMenu with this row's view, pos and item.
       vm.setOnMenuOptionsLoaded { options -> showPopupMenu(view, pos, item, options) }
       vm.showCommentActions(pos, item)
   }

   override fun onDestroy() {
       // The guard covers a fragment destroyed before setUp ran. The four observers added in setUp
       // are removed.
       if (::viewModel.isInitialized) {
           val vm = viewModel
           vm.getIsLoggedInSignal().removeObserver(onLoadingChanged)
           vm.getComments().removeObserver(onCommentsChanged)
           vm.getViewState().removeObserver(onSelectedChanged)
           vm.getIsSendingSignal().removeObserver(onExpandedChanged)
       }
       super.onDestroy()
   }

   /**
    * Must run while the fragment has a parent and arguments, since requireParentFragment and
    * requireArguments throw otherwise. The view model is scoped to the parent, so it is shared
    * with that parent's other users. Observers and callbacks are wired before initWithArguments so
    * that what it produces reaches them.
    */
   fun setUp(
       parentListView: RecyclerView,
       commentsAdapter: CommentsAdapter,
   ) {
       this.parentListView = parentListView
       this.commentsAdapter = commentsAdapter
       val parent = requireParentFragment()
       viewModel = ViewModelProvider(parent).get(CommentsViewModel::class.java)
       viewModel.getViewState().observe(onSelectedChanged)
       viewModel.getIsLoggedInSignal().observe(onLoadingChanged)
       viewModel.setOnCommentsLoaded { items -> populateComments(items) }
       viewModel.getComments().observe(onCommentsChanged)
       viewModel.setOnItemClick { pos, c -> insertReply(pos, c) }
       viewModel.setOnItemPositionChanged { pos, c -> insertComment(pos, c) }
       val isSending = viewModel.getIsSendingSignal()
       // Only the sending observer is checked before adding, so repeated setUp calls register it
       // once. The other observers carry no such check.
       if (!isSending.contains(onExpandedChanged)) {
           isSending.observe(onExpandedChanged)
       }
       viewModel.setOnShareText { subject, message -> sendEmail(subject, message) }
       val bundle = this.requireArguments()
       viewModel.initWithArguments(Bundle2(BundleMapper.fromBundle(bundle)))
   }

   companion object {
       /**
        * "shortId" is always stored and "hex" only when non-null. setUp later maps these arguments
        * into a Bundle2 for the view model.
        */
       fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
           val fragment = CommentsFragment()
           val args =
               Bundle().apply {
                   putString("shortId", shortLandscapeId)
                   hex?.let { putString("hex", it) }
               }
           fragment.arguments = args
           return fragment
       }
   }
}
