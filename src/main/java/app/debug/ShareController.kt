/*
 * Lets the user share what the main fragment shows: a menu offers a screenshot, a square
 * screenshot on portrait phones and, for picture landscapes, the landscape itself. The screenshot
 * paths show a cancelable progress dialog and run tasks that build a text description, render one
 * frame on the GL thread, save it as a JPEG in a cache folder and, for some landscapes, request a
 * short dynamic link. A finish callback on the main thread then builds the subject and text and
 * opens the system chooser. Landscape sharing sends either a local file intent or a text message
 * holding the landscape URL. The busy, cancelled and screenshotMode fields are shared by the
 * dialog, the tasks and the render step, and share() ignores new requests while busy is set.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import app.util.ThreadChecks

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Deferred
import landscape.LandscapeUriLoader
import kotlinx.coroutines.async

import rs.lib.mp.RsError
import rs.lib.mp.task.BaseTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadControllerRegistry

import app.common.Log2
import app.common.DebugFlags
import app.common.Task2
import app.common.AppContext
import app.log.Logger
import app.graphics.BitmapRotator

import app.locale.Localizer
import app.locale.DateNames
import app.sound.TimeFormat
import text.StringUtils
import units.UnitSettings
import app.menu.ActivityResultController
import app.host.YoHost
import app.state.Devices
import app.stream.LandscapeFileSharing

import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Works only through the given fragment, which supplies the activity, the GL window and renderer,
 * the model and the activity result controller.
 */
class ShareController(private val fragment: MainFragment) {

    /**
     * Holds the last location screenshot task, so that cancelling the dialog can cancel it;
     * shareScreenshotWithText never stores its task here.
     */
    private var task: BaseTask? = null
    /**
     * Non-null only from showProgress until dismissProgress runs.
     */
    private var progressDialog: AlertDialog? = null
    private var released = false
    /**
     * True from showProgress until the dialog is dismissed or cancelled; share() checks it so that
     * a second request during an export is dropped.
     */
    private var busy = false
    /**
     * Set when the user cancels the dialog and cleared by showProgress; renderScreenshot reads it
     * on the GL thread after drawing and again after reading pixels.
     */
    private var cancelled = false

    // 1 - regular screenshot, 2 - square screenshot
    private var screenshotMode = 1

    /**
     * Closes the dialog and clears busy; an error only shows a short translated toast and its
     * details are not shown.
     */
    private fun dismissProgress(e: RsError?) {
        progressDialog?.dismiss()
        progressDialog = null
        busy = false
        val activity = fragment.activity
        if (e != null) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears cancelled before showing the dialog, so a cancel from an earlier share can't stop
     * this one; the dialog is cancelable, so back or an outside tap reaches cancelListener.
     */
    private fun showProgress() {
        busy = true
        this.cancelled = false
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(Localizer.translate("Please wait...")).setCancelable(true)
            .setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Builds two parallel lists, ids and labels, so the clicked row index picks the id; for
     * example, a portrait phone showing a picture landscape gets ["square", "screenshot", "file"].
     */
    private fun showShareOptions() {
        val ids = arrayListOf("screenshot")
        val labels = arrayListOf(Localizer.translate("Screenshot"))
        val orientation = fragment.resources.configuration.orientation
        if (Devices.instance.isPhone() && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Inserted at index 0 so that the square option comes first and both lists stay
            // aligned.
            ids.add(0, "square")
            labels.add(0, Localizer.translate("Square"))
        }
        // Takes the landscape from the screenshot stage, which is the one the screenshot would
        // render.
        val info = fragment.win.renderer.screenshotStage.root.landscapeContainer.landscapeView.landscape.mainInfo
        if (StringUtils.isEqual(info.manifest.type, "picture")) {
            ids.add("file")
            labels.add(Localizer.translate("Landscape file"))
        }
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        // Local and content-URL ids are shared as a file, and every other id as a link.
        val isLocal = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localizer.translate("Share"))
        builder.setItems(
            labels.toTypedArray(),
            DialogInterface.OnClickListener { _, item ->
                onShareOptionSelected(ids, isLocal, info, orientation, item)
            })
        builder.show()
    }

    /**
     * Item is an index into ids, which has the same order as the labels shown in the dialog.
     */
    private fun onShareOptionSelected(
        ids: List<String>,
        isLocal: Boolean,
        info: LandscapeInfo,
        orientation: Int,
        item: Int
    ) {
        val id = ids[item]

        when (id) {
            "file" -> {
                if (isLocal) {
                    shareLandscapeFile()
                } else {
                    shareLandscapeLink(info)
                }
            }

            "square" -> {
                screenshotMode = 1
                // Checks the device again but uses the orientation read when the menu opened; mode
                // 2 makes renderScreenshot read a square of stage width by stage width.
                if (Devices.instance.isPhone() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenshotMode = 2
                }
                startLocationScreenshot()
            }

            "screenshot" -> {
                screenshotMode = 1
                startLocationScreenshot()
            }
        }
    }

    /**
     * Wraps a JPEG send intent in a chooser; the extra initial intents array is empty, so the
     * chooser lists only targets for the send intent.
     */
    private fun startShareIntent(uri: Uri, subject: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        val otherIntents = ArrayList<Intent>()
        val chooserIntent = Intent.createChooser(shareIntent, Localizer.translate("Share"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents.toTypedArray<Intent>())
        Log2.info("openSharingScreenshotIntent(), before native-window open");
        // Told before the system window opens; the listener added below calls
        // onAfterNativePopupClosed once a result arrives whose first value is true.
        fragment.onBeforeNativePopupOpen();
        val controller = fragment.activityResultController
        controller.resultEvent.add(object : EventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(event: ActivityResultController.ActivityResult?) {
                if (event == null) return
                // The first result value is cast to Boolean, so any other type there throws
                // ClassCastException.
                val isStart = event.results[0] as Boolean
                if (isStart) fragment.onAfterNativePopupClosed()
            }
        })
        controller.startFromFragmentDefault(fragment, chooserIntent)
    }

    /**
     * Runs on the GL thread: it draws one frame with the screenshot stage in screenshotMode, sets
     * the stage back to mode 0 and reads pixels from the origin. For a 1080 by 1920 stage, mode 1
     * reads 1080 by 1920 and mode 2 reads 1080 by 1080.
     */
    private fun renderScreenshot(): Bitmap? {
        val glWin = fragment.win.renderer
        val stage2 = glWin.screenshotStage
        val renderer = glWin.androidRenderer
        stage2.setDisplayMode(screenshotMode)
        stage2.apply()
        renderer.onDrawFrame(null)
        stage2.setDisplayMode(0)
        // Returning null on cancel makes the caller skip saving.
        if (cancelled) return null
        val stage = glWin.stage
        val width = stage.width
        val height = stage.height
        val bitmap = BitmapRotator.readPixels(
            0,
            0,
            width,
            if (screenshotMode == 2) width else height
        )
        if (cancelled) return null
        // Marks the bitmap as opaque before it is written as a JPEG.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Must run on the main thread; each check throws IllegalStateException for a non-picture
     * landscape, a null id or an id starting with "http".
     */
    private fun shareLandscapeFile() {
        ThreadChecks.check()
        val win = fragment.win
        val mainInfo =
            win.renderer.screenshotStage.root.landscapeContainer.landscapeView.landscape.mainInfo
        check("picture" == mainInfo.manifest.type) { "Not a picture" }
        val landscapeId = mainInfo.id
        val id = checkNotNull(landscapeId)
        check(!id.startsWith("http")) { "Do not share remote landscapes as a file anymore" }
        // The companion builds the file URI through the same provider authority that screenshots
        // use.
        val intent = createShareIntent(requireActivity(), mainInfo)
        val controller = fragment.activityResultController
        controller.resultEvent.add(object : EventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(event: ActivityResultController.ActivityResult?) {
                if (event == null) return
                val isStart = event.results[0] as Boolean
                if (isStart) fragment.onAfterNativePopupClosed()
            }
        })
        controller.startFromFragmentDefault(fragment, intent)
    }

    /**
     * Sends a plain-text and an HTML version of one message, each linking to the app download and
     * to the landscape file under its short id, ending in /landscape.yla.
     */
    private fun shareLandscapeLink(landscapeInfo: LandscapeInfo) {
        ThreadChecks.check()
        var subject: String = Localizer.translate("YoWindow Weather") + " | " + Localizer.translate("Landscape")
        var tmpTitle = landscapeInfo.manifest.name
        if (tmpTitle != null) {
            // The landscape name is added to the subject only when the manifest has one.
            subject += " | " + tmpTitle
        }
        val landscapeId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        val shortId = LandscapeServer.getShortId(landscapeId)
        val landscapeUrl = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val text: String = (Localizer.translate("YoWindow Weather app required to open the landscape.") + "\n"
                + Localizer.translate("Download YoWindow Weather") + " https://links.example/download" + "\n"
                + Localizer.translate("Landscape file") + " " + landscapeUrl + "\n        \n")
        // trimIndent drops the blank first and last lines and the shared leading spaces, so the
        // HTML starts at its first sentence.
        val html = (
            "\n            " + Localizer.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                    "            <br/><a href=\"https://links.example/download\">" + Localizer.translate("Download YoWindow Weather") + "</a>\n" +
                    "            <br/>\n" +
                    "            <br/><a href=\"" + landscapeUrl + "\">" + Localizer.translate("Landscape file") + "</a>\n            "
        ).trimIndent()

        val chooserTitle = Localizer.translate("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        intent.type = "text/plain text/html"
        // The new-task flag is set on the inner send intent, not on the chooser that is launched.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val controller = fragment.activityResultController
        controller.resultEvent.add(object : EventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(event: ActivityResultController.ActivityResult?) {
                if (event == null) return
                val isStart = event.results[0] as Boolean
                if (isStart) fragment.onAfterNativePopupClosed()
            }
        })
        val chooserIntent = Intent.createChooser(intent, chooserTitle)
        controller.startFromFragmentDefault(fragment, chooserIntent)

    }

    /**
     * Main entry point; it asserts the main thread and then only opens the options menu.
     */
    fun share() {
        AppContext.mainThread.assertThread()
        if (busy) {
            Logger.info("Share requested while sharing, skipped")
            return
        }
        showShareOptions()
    }

    /**
     * Shows the dialog first, then resolves the landscape for the selected location; a missing
     * landscape throws IllegalStateException.
     */
    fun startLocationScreenshot() {
        showProgress()
        val locationManager = YoHost.instance.model.locationManager
        val landscapeInfo =
            LandscapeInfoCollection.getOrNull(YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationManager.selectedId))
                ?: throw IllegalStateException("Required value was null.")
        val t = ExportLocationScreenshotTask(landscapeInfo)
        // The callback is set before start, so a task that finishes at once is still handled.
        t.onFinishCallback = finishListener
        t.start()
        task = t
    }

    /**
     * Shares a screenshot with text given by the caller; cancelling the dialog does not cancel
     * this task, but the cancelled flag still stops renderScreenshot.
     */
    fun shareScreenshotWithText(subject: String, message: String) {
        val task = ExportScreenshotFileTask()
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                val task = e.task as ExportScreenshotFileTask
                // A cancelled task returns at once, since the dialog was already closed by the
                // cancel.
                if (task.isCancelled) return
                val error = task.error
                this@ShareController.dismissProgress(error)
                if (error != null) return
                val uri = checkNotNull(task.uri)
                startShareIntent(uri, subject, message)
            }
        }
        showProgress()
        task.start()
    }


    /**
     * Cancels the stored task and clears busy, so a new share can start while a posted render may
     * still see the cancelled flag.
     */
    private fun onCancelDialog(dialog: DialogInterface) {
        task?.cancel()
        cancelled = true
        busy = false
    }

    fun release() {
        released = true
    }

    private fun requireActivity(): Activity = fragment.requireActivity()

    private val cancelListener = DialogInterface.OnCancelListener { dialog ->
        onCancelDialog(
            dialog
        )
    }
    /**
     * On success, appends a newline, a translated download line and a URL to the description. The
     * URL is StoreUtil.shortDownloadFreeUrl unless the link task exists and succeeded, in which
     * case its short link is used; the subject is the translated app name, a colon and the city
     * title.
     */
    private val finishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ExportLocationScreenshotTask
            if (task.isCancelled) return
            val error = task.error
            dismissProgress(error)
            if (error != null) return
            // checkNotNull throws if the description task finished without setting its text.
            var description = checkNotNull(task.descriptionTask.description)
            val mainInfo = checkNotNull(fragment.win.model.location.mainInfo)
            val cityTitle = mainInfo.formatTitle()
            val solidTitle = Localizer.translate("YoWindow Weather") + ": " + cityTitle
            var shortDownloadFreeUrl = StoreUtil.shortDownloadFreeUrl
            val shortLinkTask = task.linkTaskRef
            if (shortLinkTask != null) {
                if (shortLinkTask.isSuccess) {
                    shortDownloadFreeUrl = checkNotNull(shortLinkTask.url)
                }
            }
            val footer = "\n" + Localizer.translate("Download YoWindow Weather") + " " + shortDownloadFreeUrl
            description += footer
            val uri = checkNotNull(task.screenshotTask.uri)
            startShareIntent(uri, solidTitle, description)
        }
    }

    /**
     * Groups the description, screenshot and optional link tasks; the children are made in init
     * but added only in doInit.
     */
    private inner class ExportLocationScreenshotTask constructor(info: LandscapeInfo) : ShareTask() {

        var linkTaskRef: LandscapeLinkTask? = null
            private set
        private val info: LandscapeInfo
        val descriptionTask: DescriptionTask
        val screenshotTask: ExportScreenshotFileTask

        override fun doInit() {
            add(descriptionTask)
            add(screenshotTask)
            // No link task is made for the store constant compared here, nor for ids that are
            // neither remote nor native, so those shares keep the default download URL.
            val isYoEditionOrGlp = YoModel.store !== Store.HUAWEI
            if (isYoEditionOrGlp) {
                val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
                if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
                    val linkTask = LandscapeLinkTask(info)
                    add(linkTask, true)
                    linkTaskRef = linkTask
                }
            }
        }

        init {
            this.info = info
            descriptionTask = DescriptionTask()
            screenshotTask = ExportScreenshotFileTask()
        }

        /**
         * Builds the text on the GL thread, where the moment model is read, then posts done() to
         * the main thread.
         */
        inner class DescriptionTask : CompletionTask() {

            var description: String? = null

            /**
             * Starts from the location title. A non-live moment adds a today or tomorrow forecast
             * phrase, or else a month name and day, with the weekday prefixed in the forecast
             * phrase when the moment falls inside the forecast GMT range; weather is then added
             * after a line break.
             */
            private fun buildDescription(momentModel: MomentModel): String {
                val moment = momentModel.moment
                val location = momentModel.location
                var description = location.requireInfo().formatTitle()
                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        description = Localizer.formatString("Today in {0} (forecast)", description)
                    } else if (moment.isTomorrow()) {
                        description = Localizer.formatString("Tomorrow in {0} (forecast)", description)
                    } else {
                        val time = moment.getLocalTime()
                        val forecastTime = moment.getGmt()
                        var eventDateStr = ""
                        val monthIndex = TimeFormat.getMonth(time)
                        // The month value is used directly as an index into the month names.
                        val monthName = DateNames.longMonthNames[monthIndex]
                        val humanMonthDayOfMonth = TimeFormat.getDayOfMonth(time)
                        eventDateStr += "" + monthName + " " + humanMonthDayOfMonth
                        val forecastRange = location.weather.forecast.gmtRange
                        // A null range or a moment outside it gives "Title, Month day" with no
                        // forecast wording.
                        if (forecastRange != null && forecastRange.contains(forecastTime)) {
                            val weekdayIndex = TimeFormat.getDayOfWeek(time)
                            var forecastFormatString: String? = "Weather forecast for {0} in {1}"
                            // The weekday value is reduced by one before indexing, so it is taken
                            // as starting at 1.
                            eventDateStr = (DateNames.longDayNames[weekdayIndex - 1]) + " (" + eventDateStr + ")"
                            description = Localizer.formatString(forecastFormatString!!, eventDateStr, description)
                        } else {
                            description = "$description, $eventDateStr";
                        }
                    }
                }
                val weather = momentModel.weather
                if (weather.have) {
                    var weatherDescription: String = ""
                    val temperatureNumber = weather.temperature;
                    if (temperatureNumber.isProvided) {
                        weatherDescription += UnitSettings.formatValue("temperature", temperatureNumber.value, true);
                    }
                    if (weather.sky.description.isProvided()) {
                        weatherDescription += ", " + WeatherUtil.formatDescription(weather);
                    }
                    // trimIndent turns "\n\n" plus sixteen spaces, "X", "\n" and sixteen spaces
                    // into "\nX", so the weather text follows the title on the next line.
                    weatherDescription = (
                        "\n\n" +
                                "                " + weatherDescription + "\n                "
                    ).trimIndent();
                    description += weatherDescription;
                }
                return description;
            }

            /**
             * Checks cancellation on the GL thread, so a task cancelled before its runnable runs
             * never builds text.
             */
            override fun doStart() {
                val win = fragment.win
                win.glThreadController.post(object : Task2 {
                    override fun run() {
                        if (this@DescriptionTask.isCancelled) return
                        val momentModel = win.model.momentModel
                        description = buildDescription(momentModel)
                        AppContext.mainThread.post { done() }
                    }
                })
            }


        }

    }

    /**
     * The link request is created in init when the task is built, while doStart only attaches a
     * listener bound to the activity.
     */
    inner class LandscapeLinkTask(info: LandscapeInfo) : BaseTask() {

        private val info: LandscapeInfo
        private val landscapeId: String
        private val linkTask: com.google.android.gms.tasks.Task<ShortDynamicLink>
        var url: String? = null

        override fun doStart() {
            linkTask.addOnCompleteListener(
                requireActivity(),
                object : OnCompleteListener<ShortDynamicLink> {
                    override fun onComplete(it: com.google.android.gms.tasks.Task<ShortDynamicLink>) {
                        // Results that come after a cancel are ignored, so neither url nor the
                        // finish state changes.
                        if (isCancelled) return
                        if (!it.isSuccessful) {
                            // Handle the case when the dynamic link was not created successfully
                            this@LandscapeLinkTask.errorFinish(
                                RsError(
                                    "error",
                                    Localizer.translate("Error")
                                )
                            )
                            return
                        }
                        val shortDynamicLink = it.result
                        val shortLink = shortDynamicLink?.shortLink
                        if (DebugFlags.verboseLog) {
                            val task = it
                            val previewLink = task.result?.previewLink
                        }
                        // The short link is stored as a string and read by finishListener after
                        // the task succeeded.
                        url = shortLink.toString();
                        done();
                    }
                })
        }

        init {
            this.info = info
            landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
            linkTask = createShortLink(landscapeId)
        }
    }

    /**
     * Renders on the GL thread, then saves and builds a shareable URI on the main thread, which it
     * publishes through uri before done().
     */
    private inner class ExportScreenshotFileTask : BitmapTask() {
        var uri: Uri? = null
            private set

        override fun doStart() {
            val threadController = fragment.win.glThreadController
            threadController.post(object : Task2 {
                override fun run() {
                    if (this@ExportScreenshotFileTask.isCancelled) return
                    val bitmap = renderScreenshot()
                    // Saving is posted to the main thread; a null bitmap from a cancelled render
                    // posts no save.
                    ThreadControllerRegistry.mainThreadController
                        .post { if (bitmap != null) saveScreenshot(bitmap) }
                }
            })
        }

        override fun onBitmapReady(bitmap: Bitmap) = saveScreenshot(bitmap)

        /**
         * Uses the external cache folder, or the internal one when external is null, with a fixed
         * file name, so each share overwrites the previous image. The bitmap is recycled on both
         * paths once written.
         */
        private fun saveScreenshot(bitmap: Bitmap) {
            val context: Context = fragment.requireContext()
            var imagesFolder = context.externalCacheDir
            if (imagesFolder == null) imagesFolder = context.cacheDir
            val requiredValue = checkNotNull(imagesFolder)
            val file = File(requiredValue, "/yowindow_screenshot.jpg")
            // The old file is deleted first, so a failed write can't leave the previous image to
            // be shared.
            if (file.exists()) file.delete()
            try {
                writeJpeg(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (t: Exception) {
                Logger.error("file save error...\n$t")
                bitmap.recycle()
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            bitmap.recycle()
            val filePath = file.absolutePath
            val f = File(filePath)
            // Below API 24 a file URI is used; from 24 on, file URIs exposed to other apps throw,
            // so a content URI comes from the FileProvider.
            val uri: Uri = if (Build.VERSION.SDK_INT < 24) {
                Uri.fromFile(f)
            } else {
                try {
                    FileProvider.getUriForFile(context, "yo.app.fileprovider", f)
                } catch (e: IllegalArgumentException) {
                    DebugFlags.reportAssertLabel(
                        "Unable to share screenshot",
                        String.format(
                            "file=%s,exists=%b,isFile=%b",
                            f.absolutePath,
                            f.exists(),
                            f.isFile
                        )
                    )
                    errorFinish(RsError("error", Localizer.translate("Error")))
                    return
                }
            }
            this.uri = uri
            done()
        }


        /**
         * Writes at quality 100 and flushes before closing the stream.
         */
        @Throws(IOException::class)
        private fun writeJpeg(
            bitmap: Bitmap,
            format: Bitmap.CompressFormat,
            quality: Int,
            filename: String
        ) {

            val out = FileOutputStream(filename)
            bitmap.compress(format, quality, out)
            out.flush()
            out.close()
        }
    }

    /** The location screenshot's share: its parts finish on the main thread. */
    abstract inner class ShareTask : CompositeTask() {
        /** A part that finishes once its work, done on another thread, is over. */
        abstract inner class CompletionTask : BaseTask()
    }

    /** Renders the screenshot and goes on with the bitmap once it is ready. */
    abstract inner class BitmapTask : BaseTask() {
        abstract fun onBitmapReady(bitmap: Bitmap)
    }

    /**
     * Holds helpers that need no controller instance.
     */
    companion object Helper {

        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val fileUri = LandscapeFileSharing.createFileUri(context, landscapeInfo, "yo.app.fileprovider");
            return LandscapeFileSharing.createIntent(fileUri);
        }

        /**
         * Delegates to LandscapeUriLoader and returns its deferred URI unchanged.
         */
        fun createLandscapeUriAsync(landscapeId: String): Deferred<Uri> {
            val landscapeUriTask = LandscapeUriLoader
            return landscapeUriTask.loadUri(landscapeId)
        }

        fun createShortLinkTask(landscapeId: String) = createShortLink(landscapeId)

        /**
         * Native ids become the landscape base URL plus their short id, and other ids are used as
         * links unchanged. The request starts when buildShortDynamicLink is called, so the
         * returned task may already be complete when a listener is added.
         */
        fun createShortLink(landscapeId: String): com.google.android.gms.tasks.Task<ShortDynamicLink> {
            var linkUrl = landscapeId
            if (LandscapeInfo.isNative(linkUrl)) {
                val shortId = NativeLandscapeIds.findShortId(linkUrl)
                linkUrl = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }
            val task: com.google.android.gms.tasks.Task<ShortDynamicLink> =
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(linkUrl))
                    .setDomainUriPrefix("https://links.example")
                    .setAndroidParameters(
                        DynamicLink.AndroidParameters.Builder()
                            .setMinimumVersion(844).build()
                    )
                    .setIosParameters(
                        DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build()
                    )
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
            return task
        }
    }
}
