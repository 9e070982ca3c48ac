/*
 * Runs the whole app once under Robolectric and writes a report instead of asserting anything.
 * start points the app at a local StandInServer and resolves the launcher activity, then builds
 * it. It then advances the main looper in 50 ms steps, sleeping just as long each time so that
 * background threads can answer. After each step it creates any services the app asked to start.
 * Afterwards it logs the fragments, the GL HUD's texts, the notifications, the view tree and
 * Robolectric's log, and paints the views into a PNG.
 */
package yo.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The start command (not a test; run it with `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`):
 * creates the Application from the manifest, launches the launcher activity as a phone would, lets the
 * main looper run for START_SECONDS (default 10) seconds of clock time (and as long in real time), then writes what the window
 * showed to target/start/window.png and a short log of what started to target/start/start.log.
 * The app's servers are the stand-in server, reached by the root-domain setting; its host names resolve to this
 * machine through the hosts file that surefire's argLine names (src/test/resources/hosts).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class AppStart {
    /**
     * Report folder; both window.png and start.log go here.
     */
    private val out = File("target/start")
    /**
     * Collects every line passed to log, for start.log.
     */
    private val log = StringBuilder()

    private fun log(line: String) {
        log.append(line).append('\n')
        println("start: $line")
    }

    @Test
    fun start() {
        out.mkdirs()
        // Stops ShadowLog echoing to stdout; ShadowLog.getLogs still returns the lines for the
        // report at the end.
        ShadowLog.stream = null
        val application = RuntimeEnvironment.getApplication()
        log("application ${application.javaClass.name}")
        val server = StandInServer(0).start()
        GeneralSettings.userRootDomain = server.rootDomain
        log("stand-in server ${server.rootDomain}")
        // Falls back to a MAIN/LAUNCHER intent for the package when the package manager returns no
        // launch intent.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName)
        // An intent without a component is resolved to the first matching activity's class name.
        val activityName = launch.component?.className
            ?: application.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        log("launcher activity $activityName")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(activityName) as Class<out Activity>
        var activity: Activity? = null
        try {
            val controller = Robolectric.buildActivity(activityClass, launch).setup()
            activity = controller.get()
            // Each second is 20 steps of 50 ms, so the default of 10 gives 200 steps, 10 s on the
            // looper's clock and about 10 s of real time.
            val seconds = System.getProperty("START_SECONDS", "10").toLong()
            val looper = shadowOf(Looper.getMainLooper())
            for (step in 0 until seconds * 20) {
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(50) // the background threads (disk, network, GL) answer in real time
                startForegroundServices(application)
            }
            log("ran ${seconds}s; activity finishing=${activity.isFinishing}, destroyed=${activity.isDestroyed}")
            // Only a FragmentActivity exposes supportFragmentManager, so other activities log no
            // fragments.
            if (activity is FragmentActivity) {
                for (fragment in activity.supportFragmentManager.fragments) {
                    log("fragment ${fragment.javaClass.name} resumed=${fragment.isResumed}")
                    if (fragment is app.debug.MainFragment) describeHud(fragment)
                }
            }
        } catch (e: Throwable) {
            log("start failed: $e")
            for (element in e.stackTrace.take(30)) log("    at $element")
            e.cause?.let { log("caused by: $it") }
        }
        for (n in shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications) {
            // A custom content view is inflated into a FrameLayout to read its texts; without one,
            // the title and text extras are logged.
            val views = (n.contentView ?: n.bigContentView)?.let { HostStart.texts(it.apply(application, android.widget.FrameLayout(application))) }
            log("notification ${n.channelId}: ${views ?: listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))}")
        }
        // Null when building the activity failed, in which case no view tree or image is written.
        val window = activity?.window?.decorView
        if (window != null) {
            log("window ${window.width}x${window.height}")
            describe(window, "")
            writePng(window)
        }
        log("log lines (last 300, the crash log's copies left out):")
        // Drops INFO lines tagged "crash" and keeps the last 300 of the rest.
        for (item in ShadowLog.getLogs().filter { it.tag != "crash" || it.type != Log.INFO }.takeLast(300)) {
            log("  ${levelName(item.type)}/${item.tag}: ${item.msg}" + (item.throwable?.let { " ($it)" } ?: ""))
            item.throwable?.let { t -> for (element in t.stackTrace.take(12)) log("      at $element") }
        }
        File(out, "start.log").writeText(log.toString())
        server.stop()
    }

    // The phone's part: Robolectric only records a service started with startForegroundService; a phone creates and starts it.
    private fun startForegroundServices(application: android.app.Application) {
        while (true) {
            // nextStartedService consumes each recorded intent, so the loop drains the queue and
            // no service is started twice.
            val intent = shadowOf(application).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<out Service>
            log("service ${service.name} started")
            // Creates the service and sends it one start command with flags 0 and start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    // The HUD is drawn by the GL display tree, not by views: its text fields, as the screen holds them.
    private fun describeHud(fragment: app.debug.MainFragment) {
        // The screen may not exist yet, in which case its access throws and only "hud: not
        // started" is logged.
        val screen = runCatching { fragment.win.landscapeView.screen }.getOrNull() ?: return log("hud: not started")
        // A TextField gives its text, a container gives its children's texts in order, and any
        // other object gives none.
        fun texts(dob: rs.lib.mp.pixi.DisplayObject): List<String> = if (dob is font.TextField) listOf(dob.getText())
            else (dob as? rs.lib.mp.pixi.DisplayContainer)?.children?.toList()?.flatMap { texts(it) } ?: emptyList()
        log("hud texts: ${texts(screen).filter { it.isNotBlank() }}")
    }

    private fun describe(view: View, indent: String) {
        // Each level adds two spaces to indent, so the walk stops below level 12 (indent length
        // 24).
        if (view.visibility != View.VISIBLE || indent.length > 24) return
        // The name lookup can throw for ids that have no resource entry, in which case the id is
        // left out.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = if (view is TextView) " \"${view.text}\"" else ""
        log("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}$text")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
        }
    }

    // The window as its views lay it out: each visible view's background colour, then its text.
    private fun writePng(root: View) {
        // BufferedImage refuses zero sizes, so a view that is not laid out still gives a 1x1
        // image.
        val width = root.width.coerceAtLeast(1)
        val height = root.height.coerceAtLeast(1)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = Color.BLACK
        g.fillRect(0, 0, width, height)
        paint(root, g, 0, 0)
        g.dispose()
        ImageIO.write(image, "png", File(out, "window.png"))
        log("wrote ${File(out, "window.png").path}")
    }

    /**
     * Positions add up each view's left and top inside its parent, and children are shifted by the
     * parent's scroll. Only ColorDrawable backgrounds are painted, and the text baseline is
     * approximated as the top padding plus the text size.
     */
    private fun paint(view: View, g: java.awt.Graphics2D, parentX: Int, parentY: Int) {
        if (view.visibility != View.VISIBLE) return
        val x = parentX + view.left
        val y = parentY + view.top
        val background = view.background
        if (background is ColorDrawable) {
            g.color = Color(background.color, true)
            g.fillRect(x, y, view.width, view.height)
        }
        if (view is TextView && view.text.isNotEmpty()) {
            runCatching {
                g.color = Color(view.currentTextColor, true)
                g.font = g.font.deriveFont(view.textSize)
                g.drawString(view.text.toString(), x + view.paddingLeft, y + view.paddingTop + view.textSize.toInt())
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) paint(view.getChildAt(i), g, x - view.scrollX, y - view.scrollY)
        }
    }

    /**
     * Any type not matched here, such as Log.ASSERT, prints as "A".
     */
    private fun levelName(type: Int) = when (type) {
        Log.VERBOSE -> "V"; Log.DEBUG -> "D"; Log.INFO -> "I"; Log.WARN -> "W"; Log.ERROR -> "E"; else -> "A"
    }
}
