/*
 * Loads the blocked or banned list on the IO dispatcher and publishes it through commentersState
 * as loading, then error or success. Unblocking runs one request per commenter and reports what
 * happened to the row to the listener as a RowEvent. initialize must run first, because it sets
 * the mode that both the load and the unblock request follow.
 */
package app.options.comments

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments.repo.CommentRepository
import app.data.result.Resource
import app.locale.Localizer
import comments.BlockedCommenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.ValueSignal

/**
 * The commenters whom the signed-in commenter blocked (or, in the banned mode, whom the moderator
 * banned), with unblocking one by one. A row that changes or goes away is told to the listener.
 */
class BlockedCommentersViewModel : ViewModel() {
    class RowEvent(val index: Int, val changed: Boolean, val removed: Boolean)

    val title = ValueSignal("")
    val commentersState = ValueSignal<Resource<List<BlockedCommenter>>?>(null)

    private val repository = CommentRepository()
    private var mode = MODE_BLOCKED
    private var commenters = mutableListOf<BlockedCommenter>()
    private var listener: ((RowEvent) -> Unit)? = null

    fun setListener(listener: (RowEvent) -> Unit) {
        this.listener = listener
    }

    fun initialize(extras: Bundle?) {
        // A missing bundle or a missing key leaves the blocked mode.
        mode = extras?.getInt(EXTRA_MODE, MODE_BLOCKED) ?: MODE_BLOCKED
        title.value = Localizer.get(if (mode == MODE_BANNED) "Banned accounts" else "Blocked accounts")
        reloadCommenters()
    }

    fun reloadCommenters() {
        commentersState.value = Resource.loading()
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) {
                if (mode == MODE_BANNED) repository.requestBannedCommenters() else repository.requestBlockedCommenters()
            }
            // A null list from the repository is treated as a failed request.
            if (list == null) {
                commentersState.value = Resource.error(null)
                return@launch
            }
            commenters = list.map { BlockedCommenter(it) }.toMutableList()
            commentersState.value = Resource.success(commenters)
        }
    }

    fun onUnblockClick(position: Int) {
        val commenter = commenters.getOrNull(position) ?: return
        // Here isBlocked marks a request in flight. It is set before the call, so a second tap on
        // the same row returns early.
        if (commenter.isBlocked) return
        commenter.isBlocked = true
        listener?.invoke(RowEvent(position, changed = true, removed = false))
        viewModelScope.launch {
            val hex = commenter.info.getCommenterHex()
            val ok = withContext(Dispatchers.IO) {
                if (mode == MODE_BANNED) repository.requestUnban(hex) else repository.requestUnblock(hex)
            }
            // The position is looked up again because the list may have changed meanwhile. If row
            // 2's request ends first and removes that row, row 3's commenter is now at 2. After a
            // reload the old commenter is gone, indexOf gives -1, and the result is dropped.
            val index = commenters.indexOf(commenter)
            if (index < 0) return@launch
            if (ok) {
                commenters.removeAt(index)
                listener?.invoke(RowEvent(index, changed = false, removed = true))
            } else {
                // On failure the flag is cleared so the row can be tapped again.
                commenter.isBlocked = false
                listener?.invoke(RowEvent(index, changed = true, removed = false))
            }
        }
    }

    override fun onCleared() {
        listener = null
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_BLOCKED = 0
        const val MODE_BANNED = 1
    }
}
