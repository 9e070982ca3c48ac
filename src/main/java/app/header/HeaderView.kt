/*
 * Lays out a HUD screen's header bar: a background skin, a primary button on the leading side, a
 * row of trailing buttons, and a middle content control that changes with the app mode. In regular
 * mode the middle holds the location button. In edit-landscape mode it holds a non-interactive
 * label showing the setup wizard's current page name, which follows the wizard's page-change
 * event. While on stage, mode events drive updateMode. doLayout mirrors every position for
 * right-to-left locales.
 */
package app.header

import app.YoWindowApp
import app.common.App
import app.state.Devices
import app.locale.Localizer
import app.hud.HudScreen
import app.ui.scheme.BaseLandscapeView
import font.TextStyle
import app.ui.Button2
import app.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import setup.wizard.SetupWizard
import kotlin.math.abs
import kotlin.math.floor

class HeaderView(val screen: HudScreen) : UiControl() {
    private var content: UiControl? = null
    private var skin: DisplayObject? = null
    /**
     * Vertical space reserved at the top; items are placed within height minus offsetY, starting
     * from offsetY.
     */
    var offsetY = 0f
    val screenView: BaseLandscapeView
        get() = screen.view
    private val titleModel: SetupWizard
        get() {
            return model.editLandscapeController
        }
    val model: YoWindowApp
        get() = screenView.window
    override fun getStyleName(): String = "Header"
    var fontSize: Int = 14
    /**
     * Starts as REGULAR to match the regularContent installed in init, so a first updateMode in
     * regular mode returns early; it also tells updateMode which page-change subscription to drop.
     */
    private var lastMode: YoWindowApp.Mode = YoWindowApp.Mode.REGULAR
    var buttonSize = 0
    lateinit var editButton: Button2
    lateinit var regularButton: Button2
    private var primaryButton: Button2? = null
    private lateinit var buttons: Array<Button2>
    val regularContent: HeaderLocationButton

    /**
     * The location button of the regular header.
     */
    val locationButton: HeaderLocationButton
        get() = regularContent
    private val watcher: ModeWatcher

    init {
        val stage = screen.requireStage()
        val scale = stage.uiManager.dpiScale
        // For example, at dpiScale 2 this gives 96, or 140 on a tablet.
        buttonSize = (48 * scale).toInt()
        if (Devices.isTablet) {
            buttonSize = (70 * scale).toInt()
        }
        val headerButton = BackButton(screenView)
        headerButton.name = "yo-transparent-button"
        headerButton.init()
        headerButton.setMirrored(Localizer.isRtl)
        headerButton.setIconGap(8 * scale)
        headerButton.setSelected(false)
        addChild(headerButton)
        editButton = headerButton
        val yrButton = Button2()
        regularButton = yrButton
        yrButton.name = "yo-transparent-button"
        addChild(yrButton)
        updateActiveButton()
        val buttons = ArrayList<Button2>()
        // Only non-phone devices lay the regular button out in the trailing row; on phones
        // updateActiveButton may pick it as the leading button instead.
        if (!Devices.isPhone) buttons.add(yrButton)
        this.buttons = buttons.toTypedArray()
        regularContent = HeaderLocationButton(this)
        replaceContent(regularContent)

        watcher = ModeWatcher(this)
        watcher.init()
    }


    override fun doStageAdded() {
        updateMode()
        model.onModeChange.add(::onWindowModeChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        screenView.window.onModeChange.remove(::onWindowModeChange)
        super.doStageRemoved()
    }

    private fun onWindowModeChange(event: Any?) {
        updateMode()
    }

    private fun onEditLandscapeTitleChange(event: Any?) {
        // The page-change event is expected on the main thread; the label change itself is posted
        // to this view's threadController.
        App.mainThreadController.checkThread()
        updateEditTitleText()
    }
    private fun updateEditTitleText() {
        // the label is changed on the view's own thread
        val button = content as Button2
        threadController.post {
            // The posted block may run after the header is disposed, so it stops there.
            if (isDisposed) return@post
            val name = titleModel.getCurrentPageName()
            button.ensureLabel().setText(name ?: "?")
            button.invalidate()
            invalidate()
        }
    }

    private fun updateMode() {
        // Repeated events for an unchanged mode rebuild nothing.
        if (lastMode == model.mode) return
        // Moves the page-change subscription so it exists only while in edit-landscape mode.
        if (lastMode == YoWindowApp.Mode.EDIT_LANDSCAPE) {
            titleModel.pageChangedEvent.remove(::onEditLandscapeTitleChange)
        }
        if (model.mode == YoWindowApp.Mode.EDIT_LANDSCAPE) {
            titleModel.pageChangedEvent.add(::onEditLandscapeTitleChange)
        }
        lastMode = model.mode
        val content = when (model.mode) {
            YoWindowApp.Mode.REGULAR -> regularContent
            YoWindowApp.Mode.EDIT_LANDSCAPE -> {
                // A fresh label button is built on each entry into edit-landscape mode; the
                // previous one leaves through replaceContent.
                val button = Button2()
                button.name = "yo-transparent-button"
                button.setInteractive(false)
                button.init()
                button.labelAlign = if (!Devices.isDesktop) 1 else 0
                val buttonText = button.ensureLabel()
                val name = titleModel.getCurrentPageName()
                buttonText.setText(name ?: "?")
                button
            }
        }
        replaceContent(content)
        regularButton.setVisible(model.mode == YoWindowApp.Mode.REGULAR)
        regularButton.apply()
        editButton.setSelected(model.mode == YoWindowApp.Mode.EDIT_LANDSCAPE)
        updateActiveButton()
    }

    private fun updateActiveButton() {
        // Off phones the edit button always leads; on phones it leads in edit-landscape mode and
        // the regular button leads otherwise.
        primaryButton = editButton
        if (!Devices.isPhone) return
        primaryButton = if (model.mode == YoWindowApp.Mode.EDIT_LANDSCAPE) editButton else regularButton
    }

    fun setSkin(skin: DisplayObject) {
        this.skin?.let { removeChild(it) }
        this.skin = skin
        addChildAt(skin, 0)
        invalidate()
    }

    fun replaceContent(content: UiControl?) { // replace the middle contents in the header
        // Content goes directly above the skin, or at index 0 without one, so it draws over the
        // background and under the buttons added earlier.
        var index = children.indexOf(skin)
        if (index != -1) index++ else index = 0
        this.content?.let { removeChild(it) }
        this.content = content
        content?.let { addChildAt(it, index) }
        invalidate()
    }

    override fun doDispose() {
        regularContent.dispose()
        watcher.activate()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = stage ?: return
        // Without a stage or with zero width there is nothing to place.
        if (width == 0f) return
        val headerHeight = height - offsetY
        val isRtl = Localizer.isRtl
        val scale = stage.uiManager.dpiScale
        skin?.let {
            it.setX(0f)
            it.setY(0f)
            DisplayUtils.setSize(it, width, height)
        }
        val mult = if (isRtl) -1f else 1f
        // Leading edge: floor(sideInset) in LTR, width - sideInset in RTL. Example: width 400,
        // sideInset 16, primary width 60 puts the button at x 16 with left ending at 76 in LTR, or
        // at x 324 with left ending at 324 in RTL.
        var left = (if (isRtl) width - sideInset else floor(sideInset)).toInt()
        val primaryButton = primaryButton
        if (primaryButton != null && primaryButton.isVisible) {
            primaryButton.validate()
            primaryButton.setHeight(headerHeight)
            primaryButton.setX(if (isRtl) left - primaryButton.width else left.toFloat())
            primaryButton.setY(floor(offsetY.toDouble() + (headerHeight / 2f - primaryButton.height / 2f)).toFloat())
            left += (primaryButton.width * mult).toInt()
        }
        // Trailing buttons walk inward from the far edge in reverse array order. Example: in LTR
        // with width 400, a 50-wide button lands at x 350; in RTL it lands at x 0 and right
        // becomes 50.
        var right = (if (isRtl) 0 else width).toInt()
        val buttonGap = (scale * 0).toInt()
        val len = buttons.size
        for (i in 0 until len) {
            val button = buttons[len - 1 - i]
            if (button.isVisible) {
                button.setHeight(headerHeight)
                button.validate()
                if (!isRtl) right -= button.width.toInt()
                button.setX(right.toFloat())
                if (isRtl) right += button.width.toInt()
                right -= (buttonGap * mult).toInt()
                button.setY(offsetY)
            }
        }

        val content = content
        if (content != null) {
            content.validate()
            if (Devices.isDesktop) {
                // On desktop the content spans the gap between both button groups; minOf and abs
                // cover RTL, where left exceeds right. Example in LTR: left 76, right 350 gives x
                // 76 and width 274.
                content.setX(minOf(left, right).toFloat())
                content.setWidth(abs(right - left).toFloat())
            }
            else {
                content.setX(0f)
                content.setWidth(width)
            }
            content.setHeight(headerHeight)
            // Validated again after sizing, so its height is current before vertical centering.
            content.validate()
            content.setY(floor(offsetY + headerHeight / 2f - content.height / 2f))
        }
    }

    override fun setInteractive(value: Boolean) {
        super.setInteractive(value)
        primaryButton?.setInteractive(value)
        // Interactivity is passed to the leading button and to every trailing button, but not to
        // the middle content.
        for (i in buttons.indices) buttons[i].setInteractive(value)
    }

    private var skinState: TextStyle? = null

    fun setSkinState(value: TextStyle?) {
        skinState = value
    }
    private var sideInset = 0f
    fun setSideInset(value: Float) {
        sideInset = value
    }

    companion object {
    }
}
