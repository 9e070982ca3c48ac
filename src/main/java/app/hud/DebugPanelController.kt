/*
 * Builds and shows an on-screen debug panel of command buttons, driven by the debug options.
 * addListeners subscribes to model option changes, and each change posts updatePanelVisibility.
 * That method creates the panel on first need, caches it and adds it to the screen, then shows or
 * hides it. The buttons forward presses to listeners that send commands to the current landscape.
 * Each command is a fixed string, such as "spawnAirplane" or a single key.
 */
package app.hud

import app.common.App
import app.common.DebugFlags
import app.common.Task2
import app.ui.Button2
import ui.scroll.DebugContainer
import layout.DebugLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import ocean.OceanLandscape
import app.ui.scheme.BaseLandscapeView

class DebugPanelController(private val rootView: BaseLandscapeView) {
    private var panel: DebugContainer? = null

    /**
     * Option changes can arrive on any thread, so the visibility update is posted to the view's
     * thread.
     */
    private val sceneListener = EventListener<Event> { _ ->
        rootView.threadController.post {
            updatePanelVisibility()
        }
    }

    private val refreshListener = EventListener<Event> { _ ->
        App.threadController.post {
            rootView.debugTools.print()
        }
    }

    /**
     * Sizes scale with dpiScale: at dp = 2 the gap is 10 and the padding 20. The press listeners
     * are properties set during construction, and this method runs only from posted tasks.
     */
    private fun createPanel(): DebugContainer {
        val dp = rootView.stage.uiManager.dpiScale
        val layout = DebugLayout()
        layout.setGap(5 * dp)
        layout.setAlign(7)
        layout.setPadding(10 * dp)

        val container = DebugContainer(layout)
        container.name = "Debug Panel"

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("pr")
            setStyle(1)
            onPress.add(refreshListener)
        })

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("a")
            setStyle(1)
            onPress.add(spawnListener)
        })

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("b")
            setStyle(1)
            onPress.add(oceanListener)
        })

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("q")
            setStyle(1)
            onPress.add(keyQListener)
        })

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("w")
            setStyle(1)
            onPress.add(keyWListener)
        })

        container.addChild(Button2().apply {
            init()
            ensureLabel().setText("e")
            setStyle(1)
            onPress.add(keyEListener)
        })


        return container
    }

    /**
     * Whether the panel should show is decided before posting, so the task uses the flags as they
     * were at call time. It needs both the option and DebugFlags.enabled.
     */
    private fun updatePanelVisibility() {
        val stage = rootView.screen
        val visible = DebugOptions.isPanelVisible && DebugFlags.enabled
        stage.threadController.post {
            var panel = getPanel()
            if (visible) {
                // The panel is created at most once and then reused on later shows.
                if (panel == null) {
                    panel = createPanel()
                    this.panel = panel
                    stage.addChild(panel)
                }
                panel.setVisible(true)
                stage.invalidate()
            } else {
                // If the panel was never created there is nothing to hide.
                if (panel == null) return@post
                panel.setVisible(false)
                stage.invalidate()
            }
        }
    }

    /**
     * Besides subscribing, this applies the current options at once, so an already enabled panel
     * appears without waiting for a change.
     */
    fun addListeners() {
        App.threadController.post {
            val model = YoModel
            model.options.onChange.add(sceneListener)
            updatePanelVisibility()
        }
    }

    /**
     * This only unsubscribes. A panel already shown stays visible.
     */
    fun removeListeners() {
        App.threadController.post {
            val model = YoModel
            model.options.onChange.remove(sceneListener)
        }
    }

    fun getPanel(): DebugContainer? {
        return panel
    }

    /**
     * False both when the panel is hidden and when it was never created.
     */
    fun isOpen(): Boolean = panel?.isVisible == true

    /**
     * Turns the panel's option on, as the debug button does; the options' change shows the panel.
     */
    fun open() {
        App.backgroundThread.post {
            DebugOptions.isPanelVisible = true
        }
    }

    private val spawnListener = EventListener<Event> { _ ->
        spawnAirplane()
    }

    private val oceanListener = EventListener<Event> {
        resetOcean()
    }

    private val keyQListener = EventListener<Event> {
        sendKeyQ()
    }

    private val keyWListener = EventListener<Event> {
        sendKeyW()
    }

    private val keyEListener = EventListener<Event> {
        sendKeyE()
    }

    private val keyRListener = EventListener<Event> {
        rootView.screen.landscape.handleCommand("r")
    }

    private fun spawnAirplane() {
        rootView.screen.landscape.handleCommand("spawnAirplane")
        App.threadController.post {
        }
    }

    private fun resetOcean() {
        // The cast throws ClassCastException when the current landscape is not an OceanLandscape.
        val landscape = rootView.screen.landscape as OceanLandscape
        landscape.oceanView.reset()

        App.threadController.post {
        }
    }

    private fun sendKeyQ(){
        sendKey("q")
    }

    private fun sendKeyE() {
        sendKey("e")
    }

    private fun sendKeyW() {
        sendKey("w")
    }

    /**
     * Commands run on the view's thread, whichever thread delivered the button press.
     */
    private fun sendKey(key: String) {
        rootView.threadController.post(object : Task2 {
            override fun run() {
                rootView.screen.landscape.handleCommand(key)
            }
        }
        )
    }
}
