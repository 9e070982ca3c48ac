/*
 * Step where the user drags a bubble sprite up or down to choose the landscape's horizon level.
 * onEnter turns off animation, show mode and the viewport's auto mode, stacks a tinted overlay,
 * the label and the thumb above baseLayer, and seeds the level from the viewport; onLeave restores
 * the saved flags and removes those views. Drag events set horizonLevel in container coordinates.
 * Each change re-runs the layout through requestUpdate and posts the level, divided by the vector
 * scale, into the manifest's default view.
 */
package setup.wizard

import app.common.App
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite
import app.landscape.stage.LandscapeStage
import app.ui.Button2
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class HorizonLevelStep : LandscapeStep(
    Localizer.translate("Horizon Level")
) {
    /**
     * Clamp range for horizonLevel in container pixels; onEnter resets it to 0 through the
     * viewport's pixel height.
     */
    private var minLevel = 0
    private var horizonLevel = 0
    private var maxLevel = 100
    private var touchPoint: PointF2? = null
    /**
     * Global point of the current drag, or null when no drag is active; onLayout uses its x for
     * the thumb and centres the thumb when it is null.
     */
    private var pressPoint: PointF2? = null
    /**
     * Shared scratch point, converted in place by moveThumbTo and onLayout.
     */
    private val tempPoint = PointF2()
    private lateinit var thumb: TextureSprite
    private val overlay by lazy {
        ColorQuad()
    }

    private val container: DisplayContainer
        get() {
            return landscapeView.getContent().container
        }

    private val label by lazy {
        Button2().apply {
            name = "message-label"
            initialize()
            getTextField().setText(Localizer.translate("Set horizon level"))
        }
    }
    /**
     * Show and viewport auto flags captured in onEnter and written back in onLeave.
     */
    private var savedShowFlag = false
    private var savedAutoFlag = false

    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent?) {
            val v = value as PixiEvent
            // Events with type code 3 only end the drag and are not marked consumed.
            if (v.getType2() == 3) {
                handleRelease(v)
                return
            }
            if (v.isDownEvent()) {
                v.consumed = true
                startDrag(v)
            } else if (v.isMoveEvent()) {
                moveDrag(v)
            } else if (v.isReleaseEvent()) {
                v.consumed = true
                endDrag(v)
            }
        }
    }

    private fun handleRelease(v: PixiEvent) {
        endDrag(v)
    }

    private fun startDrag(v: PixiEvent) {
        val p = PointF2(v.getX(), v.getY())
        touchPoint = p
        // The thumb moves only when the event reports being immediately stopped; otherwise only
        // touchPoint is recorded.
        if (v.isImmediatelyStopped()) {
            pressPoint = p
            moveThumbTo(p)
        }
    }

    private fun endDrag(v: PixiEvent) {
        // Clearing pressPoint makes the next layout centre the thumb; the host timer restarts on a
        // later thread-controller turn.
        pressPoint = null
        label.setVisible(true)
        requestUpdate()
        App.getThreadController().post {
            host.getTimer().start()
        }
    }

    private fun moveDrag(v: PixiEvent) {
        if (v.isImmediatelyStopped()) {
            val p = PointF2(v.getX(), v.getY())
            pressPoint = p
            moveThumbTo(p)
        }
    }

    private fun moveThumbTo(p: PointF2) {
        tempPoint.copyFrom(p)
        // Converts into container space, the same space as horizonLevel and maxLevel.
        container.globalToLocal(tempPoint, tempPoint)
        setHorizonLevel(tempPoint.y.toInt())
        label.setVisible(false)
    }

    fun setHorizonLevel(p: Int) {
        // The check compares the unclamped input, so it skips work only when p equals the stored
        // value: with maxLevel 800, p 950 stores 800, and a second 950 runs again and posts
        // another manifest update.
        if (horizonLevel == p) return
        horizonLevel = p
        if (p < minLevel) {
            horizonLevel = minLevel
        }
        if (p > maxLevel) {
            horizonLevel = maxLevel
        }
        requestUpdate()
        // For example, level 600 at vector scale 2.0 stores 300; toInt truncates any fraction.
        val default = horizonLevel / landscapeView.getViewport().getVectorScale()
        val mainInfo = landscapeView.getLandscape().getMainInfo()
        val manifest = mainInfo.getManifest()
        App.getThreadController().post {
            manifest.modifySealed {
                manifest.defaultView.setHorizonLevel(default.toInt())
            }
            mainInfo.requestDelta().setManifest(true)
            mainInfo.apply()
        }
    }

    override fun onLeave() {
        landscapeView.getModel().getSettings().getAnimation().setEnabled(true)
        landscapeView.getContext().setShowEnabled(savedShowFlag)
        landscapeView.getViewport().setAutoEnabled(savedAutoFlag)
        screen.secondaryBar.setVisible(true)
        screen.applyGlassVisibility(false)

        panel.setTransformEnabled(true)
        screen.removeChild(overlay)
        thumb.getOnMotion().removeListener(motionListener)
        screen.removeChild(thumb)
        screen.removeChild(label)
    }

    override fun onEnter() {
        val co = screen.landscape
        co.getModel().getSettings().getAnimation().setEnabled(false)
        savedShowFlag = co.getContext().isShowEnabled()
        co.getContext().setShowEnabled(false)
        savedAutoFlag = co.getViewport().isAutoEnabled()
        co.getViewport().setAutoEnabled(false)

        screen.secondaryBar.setVisible(false)
        screen.applyGlassVisibility(true, 2)
        // Overlay, label and thumb go at consecutive indices right above baseLayer, so the thumb
        // draws over the label and the overlay.
        val i = screen.getChildren().indexOf(baseLayer)

        overlay.setColor(0x73d569)
        overlay.setAlpha(0.5F)
        screen.addChildAt(overlay, i + 1)

        thumb = LandscapeStage.getInstance().getUiAtlas().createSprite("horizon_bubble")
        thumb.setPivotX(thumb.getTexture().getFrame().getWidth() / 2F)
        thumb.setPivotY(thumb.getTexture().getFrame().getHeight() / 2F)
        thumb.setInteractive(true)
        thumb.getOnMotion().addListener(motionListener)

        screen.addChildAt(label, i + 2)
        screen.addChildAt(thumb, i + 3)

        panel.setTransformEnabled(false)

        minLevel = 0
        maxLevel = co.getViewport().getPixelHeight()
        // Runs after minLevel and maxLevel are set, so the seeded value is clamped; if it equals
        // the stored horizonLevel, nothing is laid out here.
        setHorizonLevel(co.getViewport().getHorizonLevel())
    }

    override fun onLayout() {
        tempPoint.x = 0F
        tempPoint.y = 0F
        // Maps the global origin into thumb space, so the hit rect starts at the screen's left
        // edge and spans the screen width at thumb height.
        thumb.globalToLocal(tempPoint, tempPoint)
        val hr = Rect2(tempPoint.x, 0F, screen.getWidth(), thumb.getHeight())
        thumb.setHitRect(hr)

        val lt = LandscapeTransform()
        // Fits the whole viewport into the screen with no pan: a 1080x1920 screen and a 2160x3000
        // viewport give min(0.5, 0.64) = 0.5.
        lt.scale = min(screen.getWidth() / landscapeView.getViewport().getPixelWidth(), screen.getHeight() / landscapeView.getViewport().getPixelHeight())
        lt.pan.x = 0F
        lt.pan.y = 0F
        landscapeView.getViewport().applyTransform(lt)

        val p = PointF2()

        val pp = pressPoint
        if (pp != null) {
            p.copyFrom(pp)
            screen.globalToLocal(p, p)
            thumb.setX(p.x)
        } else {
            thumb.setX(screen.getWidth() / 2F)
        }

        p.x = 0F
        p.y = horizonLevel.toFloat()
        // The level is mapped from container to global space to place the overlay's top and the
        // thumb; the overlay then reaches down to the panel's bottom.
        container.localToGlobal(p, p)
        overlay.setX(0F)
        overlay.setY(p.y)
        overlay.setSize(screen.getWidth(), panel.getHeight() - p.y)

        thumb.setY(p.y)

        label.apply()
        label.setX(screen.getWidth() / 2F - label.getWidth() / 2F)
        // The thumb's pivot is its centre, so its y minus half its height is its top edge, and the
        // label sits right above that.
        label.setY(p.y - thumb.getHeight() / 2 - label.getHeight())
    }
}
