/*
 * Runs a comments screen. It loads the commenter's info and the comment tree from a
 * CommentRepository, publishes state through ValueSignals, and reports one-off events to the UI
 * through nullable callback properties. initWithArguments must be called before anything that
 * reads shortId or hexId, because both read the lateinit arguments. Repository tasks that signal
 * completion through onFinishSignal are awaited in coroutines by having the signal send into a
 * Channel that the coroutine receives from. UI indexes are positions in a pre-order flattening of
 * the tree, where a parent comes before its children, and findCommentPosition, getCommentAt and
 * indexOfComment all count the same way.
 */
package comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments.CommenterInfo
import app.comments.repo.CommentRepository
import app.common.App
import app.common.Log2
import app.locale.Localizer
import app.security.Redactor
import app.data.result.CommentMenuOption
import app.data.result.LoadState2
import app.data.result.PermissionDialogResult
import app.data.result.Resource
import app.util.Bundle2
import app.util.ThreadChecks
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueSignal
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class CommentsViewModel : ViewModel() {
    /**
     * Must be assigned before showCommentActions is called; otherwise reading the lateinit
     * property throws.
     */
    lateinit var onShowCommentActionsPopup: (options: List<CommentMenuOption>) -> Unit
    var onSignInStarted: (() -> Unit)? = null
    var onSubmitStarted: (() -> Unit)? = null
    var onBanResult: ((result: PermissionDialogResult) -> Unit)? = null
    var onSignInCancelled: (() -> Unit)? = null
    var onPendingDismissed: (() -> Unit)? = null
    var onCommentsLoaded: ((comments: List<LogEntry>) -> Unit)? = null
    var onSendFailed: ((progress: LoadState2) -> Unit)? = null
    var onSendResult: ((progress: LoadState2) -> Unit)? = null
    var onReplyPosted: ((index: Int, item: LogEntry) -> Unit)? = null
    var onItemSelected: ((position: Int, item: LogEntry) -> Unit)? = null
    var onBanPrompt : ((index: Int, message: String) -> Unit)? = null
    var onBlockPrompt : ((index: Int, message: String) -> Unit)? = null
    var onItemPositionChanged : ((index: Int) -> Unit)? = null
    var onItemClick : ((index: Int, item: LogEntry) -> Unit)? = null
    var onShareText : ((title: String, text: CharSequence) -> Unit)? = null
    var onTextUpdated : ((text: String) -> Unit)? = null
    var onRequestName : ((initialValue: String) -> Unit)? = null
    val isLoggedInSignal = ValueSignal(false)
    /**
     * Set to false while a load or send is running and to true after a successful load or send;
     * initWithArguments sets it from whether comments are already loaded.
     */
    val isSendingSignal = ValueSignal(false)
    val viewState = ValueSignal(LoadState2.DEFAULT)
    val isSubmittingSignal = ValueSignal(false)
    /**
     * Null until the first successful load. It holds the top-level entries, and each entry carries
     * its own children.
     */
    val comments = ValueSignal<List<LogEntry>?>(null)
    val commenterInfo = ValueSignal<CommenterInfo?>(null)
    private val repository = CommentRepository()
    /**
     * Only onDeleteConfirmed stores its job here, so onClearedd can cancel it; the other launches
     * are not tracked.
     */
    private var commentsJob: Job? = null
    /**
     * Set by postComment and postReply while signed out. After a successful sign-in, finishSignIn
     * or signInWithGoogleToken runs it once the comments have reloaded, then clears it.
     */
    private var pendingSignInAction: (() -> Unit)? = null
    private lateinit var arguments: Bundle2
    /**
     * Any repository event refreshes the login flag and reloads commenter info and comments.
     * initWithArguments registers this listener and onCleared removes it.
     */
    private val repositoryListener: EventListener<CommentRepository> = object : EventListener<CommentRepository> {
        override fun onEvent(event: CommentRepository?) {
            isLoggedInSignal.value = repository.isLogged
            loadCommenterInfoAndComments()
        }
    }

    val limits get() = repository.limits

    internal val repositoryAccess: CommentRepository get() = repository

    /** The page a top-level comment goes to. */
    internal val tokenAccess: String get() = shortId

    /**
     * Example: "example.skyapp.abc" becomes "abc". String.replace removes every occurrence of the
     * text, not only the leading one. The call throws if the argument is absent.
     */
    private val shortId: String get() = arguments.requireString("shortId").let {
        if (it.startsWith("example.skyapp.")) it.replace("example.skyapp.", "")
        else it
    }

    /**
     * When this is present, the first load fetches logs for that comment and selects it, and
     * onCommentItemShown never requests further pages.
     */
    private val hexId: String? get() = arguments.getString("hex")

    /**
     * Runs on a new CoroutineScope rather than viewModelScope. A null commenter info or any
     * exception ends in the ERROR state, and comments are requested only after the info has been
     * published.
     */
    private fun loadCommenterInfoAndComments() {
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> handleCommentsResult(null) }
        CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            isSendingSignal.value = false
            viewState.value = LoadState2.PROGRESS
            val commenterInfo = withContext(Dispatchers.IO) {
                repository.loadCommenterInfo()
            }
            if (commenterInfo != null) {
                this@CommentsViewModel.commenterInfo.value = commenterInfo
                requestComments()
            }
            else {
                handleCommentsResult(null)
            }
        }
    }

    /**
     * A null list means failure. In that case only viewState changes, so previously shown comments
     * stay in place.
     */
    private fun handleCommentsResult(comments: List<LogEntry>?) {
        if (comments == null) {
            this.viewState.value = LoadState2.ERROR
        } else {
            this.isSendingSignal.value = true
            this.viewState.value = LoadState2.DEFAULT
            this.comments.value = comments
            this.isLoggedInSignal.value = repository.isLogged
        }
    }

    /**
     * On success this publishes the repository's full accumulated list, while onCommentsLoaded
     * receives only the newly fetched page.
     */
    private fun handleCommentsPage(comments: List<LogEntry>?) {
        if (comments == null) {
            this.viewState.value = LoadState2.ERROR
        } else {
            this.isSendingSignal.value = true
            this.viewState.value = LoadState2.DEFAULT
            this.comments.value = repository.getComments()
            onCommentsLoaded?.invoke(comments)
        }
    }

    /**
     * Adapts a nullable list to the Resource callback: null becomes Resource.error(null), and
     * anything else becomes success.
     */
    internal fun deliverResult(result: List<LogEntry>?, callback: (result: Resource<List<LogEntry>>) -> Unit) {
        if (result == null) {
            callback(Resource.error(null))
        }
        else {
            callback(Resource.success(result))
        }
    }

    /**
     * Does nothing when hexId is null. The list is stored before the search because
     * findCommentPosition reads comments.value.
     */
    private fun handleCommentsWithPosition(comments: List<LogEntry>?) {
        val hex = hexId ?: return
        if (comments == null) {
            this.viewState.value = LoadState2.ERROR
        } else {
            this.isSendingSignal.value = true
            this.viewState.value = LoadState2.DEFAULT
            this.comments.value = comments
            val commentPosition = findCommentPosition(hex)
            if (commentPosition != null) onItemSelected?.invoke(commentPosition.index, commentPosition.item)
            this.isLoggedInSignal.value = repository.isLogged
        }
    }

    /**
     * Both checks throw before any coroutine starts. An exception raised inside the launch is
     * turned into the ERROR state by the handler.
     */
    private fun requestComments() {
        App.threadController.checkThread()
        check(shortId.isNotEmpty())
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> handleCommentsResult(null) }
        CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            doRequestComments()
        }
    }

    /**
     * Uses no coroutine. The repository task's finish signal passes either the page or null, on
     * failure, to handleCommentsPage.
     */
    private fun requestMoreComments() {
        App.threadController.checkThread()
        check(shortId.isNotEmpty())
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> handleCommentsPage(null) }
        isSendingSignal.value = false
        viewState.value = LoadState2.PROGRESS
        val task = repository.requestNextComments(shortId)
        task.onFinishSignal.addLambdaPersistent {
            handleCommentsPage(if (task.isSuccess) task.comments else null)
        }
    }

    /**
     * Clears the list first, so observers see an empty list before the reload publishes the new
     * one.
     */
    private suspend fun doRequestCommentsSuspend() {
        comments.value = emptyList()
        doRequestComments()
    }

    /**
     * Takes one of two paths. With a hex id, it fetches that comment's logs on IO and selects the
     * comment. Otherwise it starts the first-page task and suspends until the task's finish signal
     * sends into the channel.
     */
    private suspend fun doRequestComments() {
        ThreadChecks.assertMainThread()
        isSendingSignal.value = false
        viewState.value = LoadState2.PROGRESS
        val hex = hexId
        if (hex != null) {
            val comments = kotlinx.coroutines.withContext(Dispatchers.IO) {
                repository.requestCommentLogs(shortId, hex)
            }
            handleCommentsWithPosition(comments)
            return
        }
        val newWaiter = Channel<Unit>(0)
        val task = repository.requestFirstComments(shortId)
        task.onFinishSignal.addLambdaPersistent { newWaiter.trySend(Unit) }
        newWaiter.receive()
        // On success the result is read from the repository's stored list, not from the task.
        val comments = if (task.isSuccess) repository.getComments() else null
        handleCommentsResult(comments)
    }

    /**
     * Walks the tree in pre-order by pushing each item's children onto the front of the queue.
     * Example: for [A with children B and C, then D], the positions are A=0, B=1, C=2, D=3. The
     * first item whose label equals hex wins, and null means there is no match or no list.
     */
    private fun findCommentPosition(hex: String): CommentPosition? {
        val comments = comments.value ?: return null
        val queue = comments.toMutableList()
        var position = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeFirst()
            if (hex == item.label) return CommentPosition(item, position)
            if (item.children.isNotEmpty()) {
                queue.addAll(0, item.children)
            }
            position++
        }
        return null
    }

    /**
     * Uses the same pre-order numbering as findCommentPosition. An index past the last flattened
     * item throws, and the message's count reports only the top-level size.
     */
    private fun getCommentAt(index: Int, comments: List<LogEntry>): LogEntry {
        val queue = ArrayList(comments)
        var position = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeAt(0)
            if (position == index) return item
            if (item.children.isNotEmpty()) {
                queue.addAll(0, item.children)
            }
            position++
        }
        throw RuntimeException("Item NOT found for index=$index, count=${comments.size}")
    }

    /**
     * Matches by label rather than by identity. It throws when no entry in the flattened tree has
     * that label.
     */
    private fun indexOfComment(item: LogEntry, comments: List<LogEntry>): Int {
        val queue = ArrayList(comments)
        var position = 0
        while (queue.isNotEmpty()) {
            val next = queue.removeAt(0)
            if (item.label == next.label) return position
            if (next.children.isNotEmpty()) {
                queue.addAll(0, next.children)
            }
            position++
        }
        throw RuntimeException("Item NOT found hex=${item.label}, count=${comments.size}")
    }

    /**
     * The same channel serves both waits, first sign-in and then the commenter-info update. The
     * isActive checks stop the flow between steps. On success, the reload and the pending action
     * both run before isLoggedInSignal turns true.
     */
    fun signInWithGoogleToken(token: String) {
        Log2.i("CommentsViewModel", "signInWithGoogleToken")
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> isSubmittingSignal.value = false }
        CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            isSubmittingSignal.value = true
            val newWaiter = Channel<Unit>(0)
            val task = repository.signInWithGoogleToken(token)
            task.onFinishSignal.addLambdaPersistent { newWaiter.trySend(Unit) }
            newWaiter.receive()
            val success = task.isSuccess
            if (!this.isActive) return@launch
            if (!success) {
                this@CommentsViewModel.isLoggedInSignal.value = success
                isSubmittingSignal.value = false
                return@launch
            }
            repository.updateCommenterInfo(shortId).onFinishSignal.addLambdaPersistent { newWaiter.trySend(Unit) }
            newWaiter.receive()
            if (!this.isActive) return@launch
            doRequestCommentsSuspend()
            pendingSignInAction?.invoke()
            pendingSignInAction = null
            this@CommentsViewModel.isLoggedInSignal.value = success
            isSubmittingSignal.value = false
        }
    }

    /**
     * Like the token sign-in, this refreshes commenter info, reloads comments and runs the
     * pending action once sign-in succeeds.
     */
    fun signInWithHuawei(idToken: String) {
        Log2.i("CommentsViewModel", "signInWithGoogleToken")
        // Unlike the token flow, this starts the repository task right away on the calling thread
        // and launches a coroutine only on success. The exception handler covers only that
        // coroutine.
        ThreadChecks.assertMainThread()
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> isSubmittingSignal.value = false }
        isSubmittingSignal.value = true
        val task = repository.signInWithHuawei(idToken)
        task.onFinishSignal.addLambdaPersistent {
            if (!task.isSuccess) {
                isSubmittingSignal.value = false
                isLoggedInSignal.value = false
            }
            else {
                CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
                    finishSignIn()
                    isLoggedInSignal.value = true
                    isSubmittingSignal.value = false
                }
            }
        }
    }

    /**
     * Refreshes the commenter info, reloads the comments and runs the action queued while signed
     * out, once a sign-in has succeeded.
     */
    private suspend fun finishSignIn() {
        val waiter = Channel<Unit>(0)
        repository.updateCommenterInfo(shortId).onFinishSignal.addLambdaPersistent { waiter.trySend(Unit) }
        waiter.receive()
        // The pending action runs only after the reload finishes, and it is cleared afterwards so
        // it runs at most once.
        doRequestCommentsSuspend()
        pendingSignInAction?.invoke()
        pendingSignInAction = null
    }

    fun updateNameAndFinishSignIn(name: String) {
        Log2.i("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        // An empty name throws before any work starts.
        check(name.isNotEmpty())
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> isSubmittingSignal.value = false }
        CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            isSubmittingSignal.value = true
            val newWaiter = Channel<Unit>(0)
            val task = repository.signInSetName(name)
            task.onFinishSignal.addLambdaPersistent { newWaiter.trySend(Unit) }
            newWaiter.receive()
            var success = false
            // Success needs both a successful task and a non-null commenter info from the
            // repository; otherwise the user is reported as signed out.
            if (task.isSuccess) {
                val newCommenterInfo = repository.commenterInfo
                if (newCommenterInfo != null) {
                    commenterInfo.value = newCommenterInfo
                    success = true
                }
            }

            if (success) {
                finishSignIn()
            }

            isLoggedInSignal.value = success
            isSubmittingSignal.value = false
            Log2.i("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$success")
        }
    }

    /**
     * Fetches the replies of item by its label on IO. Both a null result and an exception reach
     * the callback as Resource.error(null).
     */
    fun loadReplies(item: LogEntry, callback: (result: Resource<List<LogEntry>>) -> Unit) {
        App.threadController.checkThread()
        check(shortId.isNotEmpty())
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> deliverResult(null, callback) }
        val scope = CoroutineScope(exceptionHandler + Dispatchers.Main)
        scope.launch {
            val comments: List<LogEntry>? = withContext(Dispatchers.IO) {
                repository.requestCommentsByHex(repository.postName, shortId, item.label)
            }
            deliverResult(comments, callback)
        }
    }

    /**
     * The index is resolved against the current list before launching. Unlike most methods here,
     * this launches on viewModelScope, so clearing the ViewModel cancels it. On success the
     * comments are fully reloaded.
     */
    fun onBanUserConfirmed(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> isSubmittingSignal.value = false }
        viewModelScope.launch(exceptionHandler + Dispatchers.Main) {
            this@CommentsViewModel.isSubmittingSignal.value = true
            val newWaiter = Channel<Unit>(0)
            val task = repository.requestShadowBan(item.author.getCommenterHex())
            task.onFinishSignal.addLambdaPersistent { newWaiter.trySend(Unit) }
            newWaiter.receive()
            this@CommentsViewModel.isSubmittingSignal.value = false
            val success = task.isSuccess
            val message = if (success) {
                // The message shows the settings path where the ban can be undone, built from
                // localized segments joined with "/".
                val bannedPath = Localizer.settingsTitle() + "/" + Localizer.get("Advanced") + "/" + Localizer.get("Banned accounts")
                Localizer.format("{0} banned", item.author.getName()) + "\n" + Localizer.format("You can unban the user in {0}", bannedPath)
            }
            else {
                Localizer.get("Error")
            }
            this@CommentsViewModel.onBanResult?.invoke(PermissionDialogResult(message, true))
            if (success) {
                doRequestCommentsSuspend()
            }
        }
    }

    /**
     * Only prompts for confirmation. The ban itself happens in onBanUserConfirmed, which receives
     * the same index back.
     */
    fun requestShadowBan(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        val message = Localizer.format("Are you sure to shadow-ban {0}?", item.author.getName())
        onBanPrompt?.invoke(index, message)
    }

    fun requestBlock(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        val message = Localizer.format("Are you sure to block {0}?", item.author.getName())
        onBlockPrompt?.invoke(index, message)
    }

    /**
     * repository.requestBlock runs on IO and returns a Boolean. The outcome goes through
     * onBanResult, the same callback the ban flow uses.
     */
    fun onBlockUserConfirmed(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> isSubmittingSignal.value = false }
        viewModelScope.launch(exceptionHandler + Dispatchers.Main) {
            this@CommentsViewModel.isSubmittingSignal.value = true
            val success = async(Dispatchers.IO) {
                repository.requestBlock(item.author.getCommenterHex())
            }.await()
            isSubmittingSignal.value = false
            val message = if (success) {
                val bannedPath = Localizer.settingsTitle() + "/" + Localizer.get("Advanced") + "/" + Localizer.get("Blocked accounts")
                Localizer.format("{0} blocked", item.author.getName()) + "\n" + Localizer.format("You can unblock the user in {0}", bannedPath)
            }
            else {
                Localizer.get("Error")
            }
            this@CommentsViewModel.onBanResult?.invoke(PermissionDialogResult(message, true))
            if (success) {
                doRequestCommentsSuspend()
            }
        }
    }

    fun onCancelSignIn() {
        Log2.i("CommentsViewModel", "onCancelSignIn")
        onPendingDismissed?.invoke()
        // Signs out of the repository but does not reset isLoggedInSignal or commenterInfo, unlike
        // signOut.
        repository.signOut()
    }

    /**
     * Pages only when all of these hold: no hex id, item.level of at most 1, an idle DEFAULT
     * state, a known non-zero total, and fewer comments loaded than that total. Example:
     * totalCount 40 with 20 loaded, and the last top-level entry shown, requests the next page.
     */
    fun onCommentItemShown(item: LogEntry) {
        if (hexId != null) return
        if (item.level > 1) return
        if (this.viewState.value != LoadState2.DEFAULT) return
        val limits = repository.limits
        if (limits.totalCount == 0) return
        // no more comments to load
        if (repository.getComments().size >= limits.totalCount) return
        val comments = comments.value ?: return
        if (item == comments[comments.size - 1]) {
            Log2.i("CommentsViewModel", "onCommentItemShown: last item shown $item")
            requestMoreComments()
        }
    }

    /**
     * Only a failure is reported. A successful delete leaves the shown list as it is, and any
     * later refresh comes from elsewhere.
     */
    fun onDeleteConfirmed(commentItem: LogEntry) {
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            onBanResult?.invoke(PermissionDialogResult(Localizer.get("Error"), false))
        }
        commentsJob = CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            val hex = commentItem.label
            val success = repository.delete(hex)
            if (!success) {
                onBanResult?.invoke(PermissionDialogResult(Localizer.get("Error"), false))
            }
        }
    }

    /**
     * When signed out, the send is queued for after sign-in and onSignInCancelled is invoked.
     */
    fun postComment(message: String) {
        if (repository.isLogged) {
            sendComment(message)
            return
        }
        pendingSignInAction = { sendComment(message) }
        onSignInCancelled?.invoke()
    }

    /**
     * A null new comment is thrown as an exception, so the handler reports it as ERROR. A new
     * top-level comment is passed to onReplyPosted with index -1.
     */
    private fun sendComment(message: String) {
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> onSendResult?.invoke(LoadState2.ERROR) }
        val scope = CoroutineScope(exceptionHandler + Dispatchers.Main)
        scope.launch {
            onSendResult?.invoke(LoadState2.PROGRESS)
            this@CommentsViewModel.isSubmittingSignal.value = true
            this@CommentsViewModel.isSendingSignal.value = false
            val newCommentItem = withContext(Dispatchers.IO, SendCommentCall(this@CommentsViewModel, message))
            this@CommentsViewModel.isSubmittingSignal.value = false
            this@CommentsViewModel.isSendingSignal.value = true
            if (newCommentItem == null) {
                throw Exception("Error sending comment")
            }
            onSendResult?.invoke(LoadState2.SUCCESS)
            onReplyPosted?.invoke(-1, newCommentItem)
        }
    }

    fun postReply(message: String, replyCommentItem: LogEntry) {
        if (repository.isLogged) {
            sendReply(message, replyCommentItem)
            return
        }
        // This lambda also clears pendingSignInAction itself, in addition to the clearing done by
        // the sign-in flows.
        pendingSignInAction = {
            sendReply(message, replyCommentItem)
            pendingSignInAction = null
        }
        onSignInCancelled?.invoke()
    }

    /**
     * Every state, including PROGRESS and SUCCESS, goes through onSendFailed. The index passed to
     * onReplyPosted is the parent's flattened position. A null list or a missing parent throws
     * inside the coroutine and ends as ERROR.
     */
    private fun sendReply(message: String, item: LogEntry) {
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> onSendFailed?.invoke(LoadState2.ERROR) }
        val scope = CoroutineScope(exceptionHandler + Dispatchers.Main)
        scope.launch {
            onSendFailed?.invoke(LoadState2.PROGRESS)
            val result = withContext(Dispatchers.IO) {
                repository.sendComment(shortId, message, item.label)
            }
            if (result != null) {
                onSendFailed?.invoke(LoadState2.SUCCESS)
                val comments = checkNotNull(comments.value)
                val index = indexOfComment(item, comments)
                onReplyPosted?.invoke(index, result)
            }
            else {
                this@CommentsViewModel.onSendFailed?.invoke(LoadState2.ERROR)
            }
        }
    }

    /**
     * Option ids are 0 Reply, 1 Delete, 2 Report, 3 Block and 4 Shadow-ban. Example: a moderator
     * viewing their own comment gets Reply and Delete. A signed-out user gets Reply and Report. A
     * signed-in moderator viewing someone else's comment gets Reply, Delete, Report, Block and
     * Shadow-ban.
     */
    fun showCommentActions(index: Int, commentItem: LogEntry) {
        val commenterInfo = commenterInfo.value
        val loggedIn = commenterInfo != null

        val options = ArrayList<CommentMenuOption>()
        options.add(CommentMenuOption(0, Localizer.get("Reply")))

        // Ownership is decided by comparing commenter hex values, not by name.
        val ownedByUser = commenterInfo != null && commentItem.author.getCommenterHex() == commenterInfo.getCommenterHex()
        val showDelete = (limits.isModerator || ownedByUser) && loggedIn
        if (showDelete) {
            options.add(CommentMenuOption(1, Localizer.get("Delete")))
        }

        if (!loggedIn || !ownedByUser) {
            options.add(CommentMenuOption(2, Localizer.get("Report")))
        }

        // add block user for other users comments
        if (commenterInfo != null && commentItem.author.getCommenterHex() != commenterInfo.getCommenterHex()) {
            options.add(CommentMenuOption(3, Localizer.format("Block {0}", commentItem.author.getName())))
        }

        // add shadow-ban for other users comments
        val isShadowBanned = commenterInfo != null && commentItem.author.getCommenterHex() != commenterInfo.getCommenterHex() && limits.isModerator
        if (isShadowBanned) {
            options.add(CommentMenuOption(4, Localizer.format("Shadow-ban {0}", commentItem.author.getName())))
        }

        onShowCommentActionsPopup.invoke(options)
    }

    /**
     * The sign-in route is chosen by the store: the Huawei store uses signInWithHuawei, and every
     * other store uses the token flow.
     */
    fun onSignInSuccess(token: String) {
        Log2.debug("CommentsViewModel", "onSignInSuccess: token=${Redactor.redact(token)}")
        if (YoModel.store == Store.HUAWEI) {
            signInWithHuawei(token)
        }
        else {
            signInWithGoogleToken(token)
        }
    }

    /**
     * Resets both the login flag and commenter info. Comments stay loaded.
     */
    fun signOut() {
        repository.signOut()
        isLoggedInSignal.value = false
        commenterInfo.value = null
    }

    /**
     * If comments already exist, this re-publishes the repository's list on a later post and
     * returns without registering the listener or loading. Otherwise it restores PROGRESS if it
     * was set, registers the listener, and loads commenter info first when signed in but info is
     * missing, or loads comments directly otherwise.
     */
    fun initWithArguments(args: Bundle2) {
        this.arguments = args
        // Computed before anything else, so the send state matches whether a list is already
        // loaded.
        isSendingSignal.value = this.comments.value != null
        val posted = this.comments.value != null
        if (posted) {
            App.threadController.post {
                this.comments.value = repository.getComments()
            }
            isLoggedInSignal.value = repository.isLogged
            return
        }
        val isLoading = this.viewState.value == LoadState2.PROGRESS
        if (isLoading) {
            App.threadController.post {
                this.viewState.value = LoadState2.PROGRESS
            }
        }

        repository.signal.add(this.repositoryListener)
        if (repository.isLogged && repository.commenterInfo == null) {
            // load commenter info
            loadCommenterInfoAndComments()
            return
        }
        requestComments()
    }

    /**
     * Disposes the repository, clears signals, drops several callbacks and the delete job, and
     * detaches the repository listener so later events no longer reach this instance.
     */
    override fun onCleared() {
        repository.dispose()
        isSendingSignal.clear2()
        onSignInCancelled = null
        onPendingDismissed = null
        onSubmitStarted = null
        onBlockPrompt = null
        onTextUpdated = null
        onBanResult = null
        onShareText = null
        commentsJob?.cancel()
        commentsJob = null
        onSendResult = null
        onSignInStarted = null
        onItemSelected = null
        isLoggedInSignal.clear2()
        repository.signal.remove(repositoryListener)
    }

    /**
     * Builds the shared text as the quoted message, a link made from rootDomain, shortId and the
     * comment label, and then the author, separated by blank lines.
     */
    fun shareComment(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        val sb = StringBuilder()
        sb.append("\"" + item.message + "\"")
        sb.append("\n")
        sb.append("\n")
        val hex = item.label
        val url = "http://landscape." + YoModel.rootDomain + "/l/" + shortId + "#commento-" + hex
        sb.append(url)
        sb.append("\n")
        sb.append("\n")
        sb.append("Author: " + item.author)
        sb.append("\n")
        sb.append("\n")
        sb.append("\n")

        onShareText?.invoke("Bad comment", sb.toString())
    }

    /**
     * Resolves the flattened index to its entry before passing both to onItemSelected.
     */
    fun onItemClicked(index: Int) {
        val comments = comments.value ?: return
        val item = getCommentAt(index, comments)
        onItemSelected?.invoke(index, item)
    }

    fun notifyPositionSelected(index: Int) {
        onItemPositionChanged?.invoke(index)
    }

    fun dismissPending() {
        onPendingDismissed?.invoke()
    }

    /**
     * Reloads through the same path as the first load, including the thread and shortId checks.
     */
    fun reloadComments() {
        requestComments()
    }

    companion object

    /**
     * Pairs an entry with its pre-order position, as returned by findCommentPosition.
     */
    private class CommentPosition(val item: LogEntry, val index: Int)
}
