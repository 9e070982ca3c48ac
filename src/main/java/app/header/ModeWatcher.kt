/*
 * Configures the header's menu button and drives an attention animation on its AlphaSkin. init()
 * must run first, since it sets the AlphaSkin that the other members cast to and wires the press
 * and added-to-stage listeners. When the button first reaches the stage, eligibility is checked on
 * a background thread and the animation is started on the header's thread. A press stops the
 * animation and opens the settings' more menu. activate() sets a flag that suppresses both posted
 * tasks and stops a running animation.
 */
package app.header

import app.ui.AlphaSkin
import app.ui.Button2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Sets up the header menu button and its alpha skin.
 */
class ModeWatcher(private val header: HeaderView) {
    private val menuButton: Button2
        get() {
            return header.regularButton
        }

    private var active = false

    private val showListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // One-shot: after the first time the button is added to the stage, no further check
            // runs.
            menuButton.onAddedToStage.removeListener(this)
            App.backgroundThread.post {
                val model = YoModel
                // Outside sale mode this is false. In sale mode it is true when there is no sale
                // feature id or when that feature was already seen, so the animation only plays
                // for an unseen sale feature.
                val discountPercentDecreased =
                        (if (model.licenseManager.isSaleMode)
                            model.licenseManager.getDiscountSaleFeatureId()?.let(GeneralOptions::wasFeatureSeen)
                                    ?: true
                        else false)

                // Free users during a sale, after the tutorial and the landscape button tap
                if (model.licenseManager.isFree &&
                                GeneralOptions.isTutorialComplete &&
                                GeneralOptions.wasLandscapeButtonTapped &&
                                model.licenseManager.isSaleMode &&
                                !discountPercentDecreased
                ) {
                    header.threadController.post {
                        // Checked again on the header's thread, since activate() may have run
                        // while the check was on the background thread.
                        if (active) return@post
                        val skin = menuButton.getUpSkin() as AlphaSkin
                        skin.play()
                    }
                }
            }
        }
    }

    private val hideListener = rs.lib.mp.event.EventListener<Event> {
        val skin = menuButton.getUpSkin() as AlphaSkin
        if (skin.isPlaying()) {
            skin.stop()
        }
        App.backgroundThread.post {
            if (active) return@post
            header.screenView.settings.openMore()
        }
    }

    fun init() {
        val density = header.screenView.stage.uiManager.dpiScale
        val atlas = header.screenView.stage.getAtlas()
        if (header.screenView.stageMode == 2) {
            menuButton.setVisible(false)
        }
        menuButton.setMinWidth(density * header.fontSize)
        menuButton.setMinHeight(density * header.fontSize)
        menuButton.setWidth(header.buttonSize.toFloat())
        val icon = TextureSprite(atlas.getRegion("ic_more_vert_white_24dp"))
        menuButton.setIcon(icon)
        menuButton.setUpSkin(AlphaSkin())
        menuButton.onPress.addListener(hideListener)
        menuButton.onAddedToStage.addListener(showListener)
    }

    fun activate() {
        active = true
        if (menuButton.stage != null) {
            val skin = menuButton.getUpSkin() as AlphaSkin
            if (skin.isPlaying()) {
                try {
                    skin.stop()
                } catch (e: Exception) {
                    val msg = """
                        Unexpected crash, cause...
                        ${Log2.stackTraceOf(e)}
                        """.trimIndent()
                    // Debug builds surface the failure; otherwise it is only logged.
                    if (DebugFlags.debugMode) {
                        throw IllegalStateException(msg)
                    } else {
                        Log2.logSevere(msg)
                    }
                }
            }
        }
    }
}
