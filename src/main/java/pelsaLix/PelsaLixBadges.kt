/*
 * Holds the landscape view's badges, which doInit creates: a holiday badge, the egg-hunt badge and
 * a football widget. start starts each badge, subscribes to its onStateChange and adds it as a
 * child only if it is active, and later state events add or remove the child to match isActive.
 * updateBadges slides the container out in a direction chosen by the enabled flag. doDispose
 * unsubscribes, disposes each badge not yet disposed and cancels a slide that is running.
 */
package pelsaLix

import ui.scroll.DebugContainer
import layout.DebugLayout
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.DobSlideController
import app.ui.scheme.BaseLandscapeView
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class PelsaLixBadges(private val view: BaseLandscapeView) : DebugContainer(createTheme()) {
    companion object {
        private fun createTheme(): DebugLayout {
            return DebugLayout()
        }
    }

    /** The egg hunt of the view's landscape. */
    val model: PelsaLixModel
        get() = view.screen.landscapeController.landscapeContext.pelsaLixModel

    private var badges = ArrayList<Badge>()
    private var badgeLayout: DobSlideController = DobSlideController(this)

    fun updateBadges(enabled: Boolean) {
        var box = view.screen
        setX(0f)
        badgeLayout.box = box
        // Enabled selects direction 1 and disabled selects 2, and the slide starts from x 0.
        badgeLayout.direction = if (enabled) 1 else 2
        badgeLayout.slideOut()
    }

    override fun doDispose() {
        var size = badges.size
        for (i in 0 until size) {
            var badge = badges[i]
            badge.onStateChange.remove(badgeListener)
            if (!badge.isDisposed()) {
                badge.dispose()
            }
        }
        badges.clear()
        // A running slide is cancelled before the container itself is disposed.
        if (badgeLayout.isRunning()) {
            badgeLayout.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        super.doInit()
        badges.add(HolidayBadge(view))
        badges.add(PelsaLixBadge(view))
        badges.add(FootballWidget(view))
    }

    /**
     * Relies on doInit having run, since the badges list is empty until then.
     */
    fun start() {
        val size = badges.size
        for (i in 0 until size) {
            val badge = badges[i]
            badge.start()
            badge.onStateChange.add(badgeListener)
            if (badge.isActive()) {
                addChild(badge)
            }
        }
    }

    private val badgeListener = EventListener<Any?> {
        val e = it as BadgeEvent
        val badge = e.badge
        // Adds the badge when it is active and removes it otherwise, keeping the children in step
        // with each badge's state.
        DisplayUtils.toggleChild(this, e.badge, badge.isActive())
    }
}
