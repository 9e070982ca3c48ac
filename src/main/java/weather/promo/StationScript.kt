/*
 * Base for timed promo scripts that open a landscape, enter it in a set mode and then hand over to
 * a subclass time warp. start pauses playback and runs the subclass setUp, which calls begin. It
 * resumes playback only after a chain of thread posts. begin waits for the open task,
 * loadLandscape waits for any pending load, and enterLandscape sets the mode and calls
 * startTimeWarp.
 */
package weather.promo

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.script.TimerScript2
import rs.lib.mp.thread.ThreadControllerRegistry

abstract class StationScript(protected var controller: PromoController) : TimerScript2() {
  protected var startTime = 0L
  private var debugSeason: String? = null
  private var landscapeMode = "daySwipe"
  private val landscapeListener: EventListener<TaskEvent> = EventListener<TaskEvent> {
    loadLandscape()
  }

  override fun start() {
    super.start()
    // Stays false while setUp and the posts run; the innermost post, five levels deep, records
    // startTime and sets it back to true.
    isPlay = false
    setUp()
    val threadController = checkNotNull(ThreadControllerRegistry.getCurrentController()).getThreadHandler()
    threadController.requestApply()
    // playback starts only after several nested posts on the thread controller
    threadController.postImmediate {
      threadController.requestApply()
      threadController.postImmediate {
        threadController.postImmediate {
          threadController.postImmediate {
            threadController.postImmediate {
              startTime = System.currentTimeMillis()
              isPlay = true
            }
          }
        }
      }
    }
  }

  private fun loadLandscape() {
    val windowModel = controller.win
    debugSeason?.let {
      windowModel.location.momentModel.day.debugSeasonId = it
    }
    val screen = windowModel.landscapeView.screen
    screen.refresh()
    val landscape = screen.landscape
    if (landscape.isLoading) {
      landscape.onLoadFinish.add(object : EventListener<Event> {
        override fun onEvent(e: Event?) {
          // Removes itself first, so it calls enterLandscape only once for this load.
          landscape.onLoadFinish.remove(this)
          enterLandscape()
        }
      })
    } else {
      enterLandscape()
    }
  }

  protected abstract fun setUp()
  protected abstract fun startTimeWarp()
  private fun enterLandscape() {
    val landscapeView = controller.win.landscapeView.screen
    landscapeView.landscape.setMode(landscapeMode)
    startTimeWarp()
  }

  protected fun begin(landscapeId: String?, seasonName: String?) {
    val windowModel = controller.win
    debugSeason = seasonName
    // With no id, or when openLandscape returns no task, the current landscape is loaded at once.
    if (landscapeId != null) {
      val task = windowModel.openLandscape(landscapeId, true)
      if (task != null) {
        task.onFinishSignal.add(landscapeListener)
        return
      }
    }
    loadLandscape()
  }

}
