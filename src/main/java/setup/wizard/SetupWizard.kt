/*
 * Runs a multi-page landscape setup wizard over the app window. start marks it running, takes the
 * selected landscape id, shows the first page and, on the GL thread queue, switches the window to
 * edit mode and adds a message label and action button to the HUD page container. Pages advance
 * when a page signals it is finished or the action button is pressed. resolveNextPage picks what
 * follows from the current page, the device type and the mask. Visited pages are stacked for
 * goBack. finish stops the page, clears the stack and, unless canceled, restores the container
 * layout and regular window mode.
 */
package setup.wizard

import app.common.App
import app.diagnostics.CrashReporter
import app.hud.HudScreen
import ui.scroll.DebugContainer
import app.state.Devices
import app.locale.Localizer
import layout.DebugLayout
import layout.LayoutAlgorithm
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileUtil
import app.ui.Button2
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.GlThreadController
import app.YoWindowApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SetupWizard(val window: YoWindowApp) {
    /**
     * True between start and finish; start throws when it is already set and finish throws when it
     * is not.
     */
    var running = false
        private set
    var isCanceled = false
        private set
    private var hasNextPage = false
    var landscapeId: String? = null
        private set
    /**
     * Changed only through setCurrentPage, which stops the old page and starts the new one.
     */
    private var currentPage: BaseStep? = null
    var photoBytes: ByteArray? = null
        private set
    /**
     * When set, the landscape page is followed by the weather page instead of the options page.
     */
    var maskBytes: ByteArray? = null
    private lateinit var hContainer: DebugContainer
    /**
     * Saved in beginEditing and put back on the container in finish.
     */
    private lateinit var oldBottomContainerLayout: LayoutAlgorithm
    /**
     * resolveNextPage treats this page as the start of the sequence.
     */
    val firstPage: BaseStep
        get() = dummyPage
    val pageChangedEvent = Signal<Any>()
    val landscapeIdChangedEvent = Signal<Any>()
    /**
     * Pages left by advance, most recent last; goBack pops from it and finish clears it.
     */
    private val pageStack = ArrayList<BaseStep>()
    private val actionButton: Button2 by lazy {
        Button2().apply {
            this.name = "action-button"
            this.initialize()
        }
    }
    val messageLabel: Button2 by lazy {
        Button2().apply {
            this.name = "message-label"
            this.initialize()
        }
    }
    private val dummyPage: DummyPage by lazy { DummyPage() }
    val landscapePage: SkyCutoutStep by lazy { SkyCutoutStep() }
    val weatherPage: HorizonLevelStep by lazy { HorizonLevelStep() }
    val optionsPage: PanAndCropStep by lazy { PanAndCropStep() }
    private val summaryPage: TickTimer by lazy { TickTimer() }

    /**
     * After each screen layout, queues a refresh of the current page when it is a landscape step,
     * skipped once the wizard is canceled.
     */
    private fun onAfterScreenLayout(event: Event) {
        val page = currentPage
        if (page is LandscapeStep) {
            taskQueue.post {
                if (!isCanceled) {
                    page.requestRefresh()
                }
            }
        }
    }

    /**
     * Pushes the current page onto the stack and shows the next one. It finishes instead when
     * resolveNextPage gives null, as on the options page.
     */
    private fun advance() {
        App.getThreadChecker().checkThread()
        val next = resolveNextPage()
        if (next == null) {
            finish()
            return
        }
        val current = currentPage
        if (current != null) {
            pageStack.add(current)
        }
        setCurrentPage(next)
    }

    /**
     * The UI changes are posted to the GL thread queue and skipped if the wizard was canceled
     * before they run.
     */
    private fun beginEditing() {
        taskQueue.post {
            if (isCanceled) return@post
            window.mode = YoWindowApp.Mode.EDIT_LANDSCAPE
            val stage = window.landscapeView.stage ?: throw IllegalStateException("Required value was null.")
            val scale = stage.root.getScale()
            screen.onAfterLayout.addLambda(this::onAfterScreenLayout)
            actionButton.onPress.addLambda(this::onNextButtonAction)
            val container = screen.pageContainer
            oldBottomContainerLayout = container.layout
            val rowLayout = HorizontalLayout()
            // Spacing and padding scale with the stage root, so at scale 2 both are 32.
            rowLayout.spacing = 16 * scale
            rowLayout.setPadding(16 * scale)
            rowLayout.setAlignment(7)
            container.layout = rowLayout
            container.addChild(messageLabel)
            messageLabel.setVisible(false)
            val debugLayout = DebugLayout()
            hContainer = DebugContainer(debugLayout)
            debugLayout.setAlignment(7)
            hContainer.layout = debugLayout
            hContainer.addChild(actionButton)
            container.addChild(hContainer)
            screen.invalidate()
        }
        updateNextButton()
    }

    private fun updateNextButton() {
        App.getThreadChecker().checkThread()
        // The label is chosen here from page state and only the text change is posted. On the
        // weather page the next page is options, so it reads Next; on the options page it reads
        // Finish.
        val label = Localizer.localize(if (hasNextPage && resolveNextPage() != null) "Next" else "Finish")
        taskQueue.post {
            if (isCanceled) return@post
            actionButton.setText(label)
            actionButton.invalidate()
        }
    }

    // Picks the page that follows the current one, or null when the wizard should finish.
    private fun resolveNextPage(): BaseStep? {
        // Nothing follows unless hasNextPage is set; start sets it and finish clears it.
        if (!hasNextPage) {
            return null
        }
        val current = currentPage
        var next: BaseStep? = null
        if (current == firstPage) {
            // From the first page, tablets skip the landscape page.
            next = if (Devices.isTablet()) weatherPage else landscapePage
        } else if (current == landscapePage) {
            next = if (maskBytes != null) {
                weatherPage
            } else {
                optionsPage
            }
        } else if (current == weatherPage) {
            next = optionsPage
        }

        // Any other page, the options page included, gives null.
        return next
    }

    /**
     * Returns false only when not running. Otherwise it shows the last stacked page, or finishes
     * when the stack is empty, and returns true.
     */
    fun goBack(): Boolean {
        App.getThreadChecker().checkThread()
        if (!running) {
            return false
        }
        if (pageStack.size > 0) {
            // The page being left is not pushed, so going back twice from the third page reaches
            // the first.
            setCurrentPage(pageStack.removeLast())
            return true
        }
        finish()
        return true
    }

    fun setLandscapeId(landscapeId: String) {
        this.landscapeId = landscapeId
        landscapeIdChangedEvent.dispatch()
    }

    /**
     * Does nothing when the page is already current. Otherwise it stops the old page if it is
     * running and moves the finished listener from the old page to the new one. Then it starts the
     * new page and announces the change. Passing null clears the page, as finish does.
     */
    fun setCurrentPage(page: BaseStep?) {
        App.getThreadChecker().checkThread()
        if (currentPage == page) {
            return
        }
        val previous = currentPage
        if (previous != null && previous.isRunning) {
            previous.stop()
        }
        val old = currentPage
        if (old != null) {
            old.finishedEvent?.removeLambda(this::onPageDone)
        }
        currentPage = page
        if (page != null) {
            val finishedEvent = page.finishedEvent
            finishedEvent?.addLambda(this::onPageDone)
        }
        if (page != null) {
            // host is set before start so the page can use the wizard when it starts.
            page.host = this
        }
        if (page != null) {
            page.start()
        }
        pageChangedEvent.dispatch()
        updateNextButton()
    }

    private fun onPageDone(value: Any?) {
        advance()
    }

    fun saveManifest(): Task {
        // On unsupported devices nothing is written and a short delay task is returned.
        if (!Devices.isSupported()) return DelayTask(1L)
        App.getThreadChecker().checkThread()
        // Throws when no landscape id is set. Otherwise it writes that landscape's manifest
        // asynchronously and returns the write task.
        val landscapeId = landscapeId ?: throw IllegalStateException("Required value was null.")
        val info = LandscapeInfoCollection.get(landscapeId)
        val json = info.manifest.serializeToString()
        val writeTask = FileUtil.writeTextAsync(landscapeId + "/landscape.ywlj", json)
        // A failed write is reported to the crash reporter with the error's message and internal
        // details.
        writeTask.onFinishSignal.addLambdaPersistent {
            val error = writeTask.error
            if (error != null) {
                CrashReporter.setStringKey("error", error.message)
                CrashReporter.setStringKey("internalMessage", error.internalDetails)
                CrashReporter.recordException(IllegalStateException("Manifest was not saved to disk"))
            }
        }
        return writeTask
    }

    fun cancel() {
        // Set before finish so that the posted teardown returns early. The flag stays set, so
        // every later queued block on this wizard is skipped.
        isCanceled = true
        App.getThreadChecker().checkThread()
        finish()
    }

    fun start(page: BaseStep) {
        if (running) {
            // Throws Error when already running.
            throw Error("Already running")
        }
        running = true
        hasNextPage = true
        landscapeId = YoModel.landscapeManager.resolveSelectedLandscapeId()
        setCurrentPage(page)
        // The first page starts before the HUD controls are posted.
        beginEditing()
    }

    fun finish() {
        App.getThreadChecker().checkThread()
        if (!running) {
            // Calling finish when not running throws.
            throw Error("Already running")
        }
        running = false
        hasNextPage = false
        pageStack.clear()
        // hasNextPage is already false here, so the label update this triggers reads Finish.
        setCurrentPage(null)
        taskQueue.post {
            if (isCanceled) return@post
            val container = screen.pageContainer
            screen.onAfterLayout.removeLambda(this::onAfterScreenLayout)
            actionButton.onPress.removeLambda(this::onNextButtonAction)
            container.removeChild(hContainer)
            container.removeChild(messageLabel)
            container.layout = oldBottomContainerLayout
            window.mode = YoWindowApp.Mode.REGULAR
        }
    }

    /**
     * Gives the current page's title when it is a landscape step, otherwise null.
     */
    fun getCurrentPageName(): String? {
        val page = currentPage
        var name: String? = null
        if (page is LandscapeStep?) {
            val step = page as LandscapeStep?
            if (step != null) {
                name = step.getTitle()
            }
        }
        return name
    }

    private fun onNextButtonAction(event: Event) {
        // advance is posted through the thread checker rather than run in the press handler, and
        // skipped once canceled.
        App.getThreadChecker().post {
            if (isCanceled) return@post
            advance()
        }
    }

    /**
     * True while editing once the user has gone past the first page.
     */
    val hasChanges: Boolean
        get() = running && pageStack.isNotEmpty()

    /**
     * The current page redraws itself, as after a screen layout.
     */
    fun refresh() {
        // Does nothing when not running or when the page is not a landscape step.
        val page = currentPage
        if (running && page is LandscapeStep) {
            page.requestRefresh()
        }
    }

    /**
     * Exposed to Java under this name; passing null sends the landscape page to the options page
     * next.
     */
    @JvmName("requireMaskBytes")
    fun setMaskBytes(bytes: ByteArray?) {
        maskBytes = bytes
    }

    /**
     * Throws when no landscape id is set, like requireLandscapeId.
     */
    @JvmName("landscapeIdOrThrow")
    fun getLandscapeId(): String = requireLandscapeId()

    fun requireLandscapeId(): String {
        return landscapeId ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Queue for the UI changes; each block posted to it checks isCanceled first.
     */
    private val taskQueue: GlThreadController
        get() = window.glThreadController

    /**
     * Looked up on each access from the window's screen host.
     */
    val screen: HudScreen
        get() = window.screenHost.getHudScreen()
}
