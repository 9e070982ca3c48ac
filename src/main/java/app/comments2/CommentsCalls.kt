package app.comments2

import app.auth.google.CommentAdapterItem
import app.data.result.CommentMenuOption
import app.data.result.LoadState2
import app.data.result.Resource
import comments.CommentsViewModel
import comments.LogEntry
import rs.lib.mp.event.ValueSignal

// The comments list's calls on its view model, its signals and menu options, in the forms it
// makes them.

internal fun <T> ValueSignal<T>.getValue(): T = value

/** Adds f; unlike a live-data observer it is not called with the current value. */
internal fun <T> ValueSignal<T>.observe(f: (T) -> Unit) = addLambda(f)

internal fun <T> ValueSignal<T>.removeObserver(f: (T) -> Unit) = removeLambda(f)

internal operator fun <T> ValueSignal<T>.contains(f: (T) -> Unit): Boolean = hasLambda(f)

internal fun CommentsViewModel.getComments(): ValueSignal<List<LogEntry>?> = comments

internal fun CommentsViewModel.getViewState(): ValueSignal<LoadState2> = viewState

internal fun CommentsViewModel.getIsLoggedInSignal(): ValueSignal<Boolean> = isLoggedInSignal

internal fun CommentsViewModel.getIsSendingSignal(): ValueSignal<Boolean> = isSendingSignal

internal fun CommentsViewModel.setOnCommentsLoaded(f: (List<LogEntry>) -> Unit) {
    onCommentsLoaded = f
}

/** A posted comment or reply: the parent's position (-1 for a top-level post) and the entry. */
internal fun CommentsViewModel.setOnItemClick(f: (Int, LogEntry) -> Unit) {
    onReplyPosted = f
}

/** The entry selected at its position once the list has loaded. */
internal fun CommentsViewModel.setOnItemPositionChanged(f: (Int, LogEntry) -> Unit) {
    onItemSelected = f
}

internal fun CommentsViewModel.setOnShareText(f: (String, CharSequence) -> Unit) {
    onShareText = f
}

internal fun CommentsViewModel.setOnMenuOptionsLoaded(f: (List<CommentMenuOption>) -> Unit) {
    onShowCommentActionsPopup = f
}

internal fun CommentsViewModel.setOnBanPrompt(f: (Int, String) -> Unit) {
    onBanPrompt = f
}

internal fun CommentsViewModel.setOnBlockPrompt(f: (Int, String) -> Unit) {
    onBlockPrompt = f
}

/** The delete chosen for the comment at a position. */
internal fun CommentsViewModel.setShowCommentActionsPopup(f: (Int) -> Unit) {
    onItemPositionChanged = f
}

internal fun CommentsViewModel.notifyItemClicked(pos: Int) = onItemClicked(pos)

/** The shadow-ban confirmed. */
internal fun CommentsViewModel.banUser(pos: Int) = onBanUserConfirmed(pos)

/** The block confirmed. */
internal fun CommentsViewModel.cancelSignIn(pos: Int) = onBlockUserConfirmed(pos)

internal fun CommentsViewModel.deleteComment(comment: LogEntry) = onDeleteConfirmed(comment)

/** Shares an entry found by its place in the list, counted as the list's rows are. */
internal fun CommentsViewModel.share(item: LogEntry) {
    val queue = ArrayList(comments.value ?: return)
    var position = 0
    while (queue.isNotEmpty()) {
        val next = queue.removeAt(0)
        if (next == item) {
            shareComment(position)
            return
        }
        queue.addAll(0, next.children)
        position++
    }
}

internal val CommentMenuOption.resId: Int
    get() = code

internal val CommentMenuOption.label: String
    get() = title

/** Replies loaded for a row with no node: the row becomes a node over them. */
internal fun CommentsFragment.addGroupFor(item: CommentAdapterItem) {
    replaceWithGroup(item)
}

/** Replies loaded for a row that heads a node: the node is built again over them. */
internal fun CommentsFragment.removeFromGroupFor(item: CommentAdapterItem) {
    if (item.parent != null) {
        removeFromGroup(item)
        return
    }
    // A top-level row's node sits in the list itself: it is built again in its place.
    val old = item.group ?: return
    val index = commentsAdapter.indexOfGroup(old)
    if (index < 0) return
    commentsAdapter.removeGroup(old)
    val group = CommentTreeNode(item)
    item.group = group
    commentsAdapter.insertItem(index, group)
    group.isExpanded = true
}

/** 0 loaded, 1 loading, 2 failed. */
internal val Resource<*>.status: Int
    get() = state
