/*
 * Stages fixed weather scenes and saves each as a PNG store screenshot, driven from a debug menu
 * dialog. Picking a scene id looks up its ShotSpec, pins the debug time, the moment and the
 * weather JSON, then loads the scene's landscape, waits for image, weather and landscape loading,
 * and lets the landscape prepare the shot. A capture then reads the GL frame and writes it under
 * the storage data root. Work moves between the main thread (dialogs, toasts, file writes) and the
 * GL thread (rendering, timer, showShot). A locale loop steps shotCurrentLocaleIndex through
 * ScreenshotLocales.localeInfos, with shotInProgress keeping captures from overlapping.
 */
package app.screenshot

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import app.common.App
import app.common.Log2
import app.common.AppContext
import android.widget.ArrayAdapter
import app.state.Devices
import app.graphics.BitmapRotator
import app.locale.Localizer
import app.landscape.organizer2.BaseHostController
import app.sound.TimeFormat
import app.town.seasonal.SeasonalDecorController
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileText
import rs.lib.mp.file.StorageRoot
import rs.lib.mp.pixi.PointF2
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import app.menu.NamedItem

class ScreenshotManager(internal val window: BaseHostController) {

  /**
   * Created by showProgress and only hidden after a capture or a cancelled frame, so
   * captureAndSave's checkNotNull needs showProgress to have run first.
   */
  internal var progressDialog: AlertDialog? = null
  /**
   * Built on the first showShotMenu call and shown again on later calls, so the list keeps the
   * forceVisible mode seen at that first call.
   */
  private var menuDialog: AlertDialog? = null
  /**
   * captureFrame checks this between its steps; when it is true the frame is dropped and the user
   * sees a "Cancelled" toast.
   */
  private var cancelled = false
  /**
   * Relative to StorageRoot's data root; captureAndSave joins the two with "/".
   */
  internal var path: String? = null
  /**
   * These three flags record overrides that clearPendingOverrides undoes before the next shot or a
   * model reset.
   */
  private var weatherDebugPending = false
  private var cameraTracking = false
  private var cameraFocusing = false
  /**
   * Holds the landscape timer's play state read when the menu opens; togglePlay flips it and
   * pushes it back to the timer.
   */
  internal var playing = false

  internal val win: BaseHostController
    get() = window

  internal val isPlaying: Boolean
    get() = playing
  /**
   * True only during a startLoop pass; advanceLocale clears it once the last locale is done.
   */
  private var looping = false
  /**
   * Index into ScreenshotLocales.localeInfos; it picks the locale name, the photo cache key and
   * the output folder.
   */
  private var shotCurrentLocaleIndex = 0
  /**
   * Set by captureNext and cleared by advanceLocale; while it is set, further captureNext calls
   * only show a toast.
   */
  private var shotInProgress = false
  /**
   * Key into the shot map; it also picks the output file name, and ids "2" and "3" get special
   * handling.
   */
  internal var shotId = ""
  private val cancelListener = DialogInterface.OnCancelListener { di -> ignoreCancel(di) }
  /**
   * Built on first access and then reused, while showShot builds a fresh map each call; ids "1"
   * and "2" follow forceVisible at the time each map is built.
   */
  private val shotMap: Map<String, ShotSpec> by lazy {
    createShotMap()
  }

  /**
   * Keys must match the NamedItem ids in showShotMenu. Menu ids with no entry here, such as
   * "pause" or "shotsProcess", reach only ActionTask. Ids "1" and "2" switch between seasonal and
   * summer village scenes; the rest are the same in both modes.
   */
  internal fun createShotMap(): MutableMap<String, ShotSpec> {
    val map = mutableMapOf<String, ShotSpec>()
    if (SeasonalDecorController.forceVisible) {
      var shot = ShotSpec()
      shot.currentIcon = "currentWinter"
      shot.forecastIcon = "forecastWinter"
      shot.startTime = TimeFormat.dateTime(2017, 1, 11, 10, 30, 0)
      shot.endTime = TimeFormat.dateTime(2017, 1, 11, 18, 30, 0)
      shot.night = true
      shot.landscapeId = "com.yowindow.village"
      map["1"] = shot

      shot = ShotSpec()
      shot.currentIcon = "currentWinter"
      shot.forecastIcon = "forecastWinter"
      shot.startTime = TimeFormat.dateTime(2017, 1, 11, 10, 30, 0)
      @Suppress("KotlinConstantConditions")
      shot.night = false
      shot.landscapeId = "com.yowindow.village"
      map["2"] = shot
    }
    else {
      var shot = ShotSpec()
      shot.currentIcon = "currentSummerDay"
      shot.forecastIcon = "forecastSummer"
      shot.startTime = TimeFormat.dateTime(2015, 6, 10, 6, 20, 0)
      shot.fadeInTime = TimeFormat.dateTime(2015, 1, 10, 9, 30, 0)
      shot.day = true
      shot.night = true
      shot.landscapeId = "com.yowindow.village"
      map["1"] = shot

      shot = ShotSpec()
      shot.currentIcon = "currentSummerDay"
      shot.forecastIcon = "forecastSummer"
      shot.startTime = TimeFormat.dateTime(2015, 6, 10, 6, 20, 0)
      shot.fadeInTime = TimeFormat.dateTime(2015, 6, 10, 9, 30, 0)
      shot.endTime = TimeFormat.dateTime(2015, 6, 10, 20, 0, 0)
      shot.fadeOutTime = TimeFormat.dateTime(2015, 6, 10, 21, 0, 0)
      shot.day = true
      shot.night = false
      shot.landscapeId = "com.yowindow.village"
      map["2"] = shot
    }

    var shot = ShotSpec()
    shot.currentIcon = "currentSummerNight"
    shot.forecastIcon = "forecastSummer"
    shot.startTime = TimeFormat.dateTime(2015, 6, 2, 0, 35, 0)
    @Suppress("KotlinConstantConditions")
    shot.night = false
    shot.landscapeId = "com.yowindow.airport"
    shot.cityName = "New York"
    map["3"] = shot

    shot = ShotSpec()
    shot.night = true
    shot.landscapeId = "com.yowindow.seaside"
    shot.cityName = "Bali"
    shot.currentIcon = "currentSummerDay"
    shot.forecastIcon = "forecastSummer"
    shot.startTime = TimeFormat.dateTime(2015, 5, 10, 9, 15, 0)
    shot.endTime = TimeFormat.dateTime(2015, 5, 11, 18, 54, 0)
    map["4"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentWinter"
    shot.forecastIcon = "forecastWinter"
    shot.startTime = TimeFormat.dateTime(2015, 12, 25, 11, 12, 0)
    shot.night = true
    shot.landscapeId = "com.yowindow.oriental"
    shot.cityName = "Tokyo"
    map["5"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentThunderstorm"
    shot.forecastIcon = "forecastThunderstorm"
    shot.startTime = TimeFormat.dateTime(2014, 7, 22, 14, 5, 0)
    shot.fadeInTime = TimeFormat.dateTime(2014, 2, 10, 8, 30, 0)
    shot.day = true
    shot.night = true
    shot.landscapeId = "com.yowindow.town"
    shot.cityName = "Prague"
    map["6"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentWinter"
    shot.forecastIcon = "forecastWinter"
    shot.startTime = TimeFormat.dateTime(2015, 1, 1, 11, 12, 0)
    shot.landscapeId = "com.yowindow.americana"
    shot.day = true
    shot.night = true
    shot.cityName = "Mansfield"
    map["7"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentAutumnDay"
    shot.forecastIcon = "forecastAutumn"
    shot.startTime = TimeFormat.dateTime(2015, 10, 10, 17, 15, 0)
    shot.landscapeId = "com.yowindow.valley"
    shot.day = false
    shot.night = true
    shot.cityName = "Innsbruck"
    map["8"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentFair"
    shot.forecastIcon = "forecastThunderstorm"
    shot.startTime = TimeFormat.dateTime(2015, 10, 10, 16, 30, 0)
    // loadImageThen recognises this exact value and swaps it for a per-locale photo URL.
    shot.landscapeId = "photo_lansdcape"
    shot.day = false
    shot.night = true
    shot.cityName = "New York"
    map["9"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentSummerDay"
    shot.forecastIcon = "forecastSummer"
    shot.startTime = TimeFormat.dateTime(2015, 5, 10, 9, 15, 0)
    shot.endTime = TimeFormat.dateTime(2015, 5, 12, 15, 0, 0)
    shot.landscapeId = "com.yowindow.station"
    shot.day = false
    shot.night = false
    shot.cityName = "Budapest"
    map["10"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentThunderstorm"
    shot.forecastIcon = "forecastThunderstorm"
    shot.cityName = "Atlantic ocean"
    shot.startTime = TimeFormat.dateTime(2021, 7, 22, 14, 5, 0)
    shot.endTime = TimeFormat.dateTime(2021, 7, 23, 6, 4, 0)
    shot.fadeInTime = TimeFormat.dateTime(2021, 2, 10, 8, 30, 0)
    shot.night = true
    shot.landscapeId = "com.yowindow.ocean"
    map["ocean_sunrise"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentAutumnDay"
    shot.forecastIcon = "forecastAutumn"
    shot.startTime = TimeFormat.dateTime(2017, 10, 11, 10, 30, 0)
    shot.endTime = TimeFormat.dateTime(2017, 10, 14,14, 15, 0)
    shot.night = true
    shot.landscapeId = "com.yowindow.village"
    map["11"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentWinter"
    shot.forecastIcon = "forecastWinter"
    shot.startTime = TimeFormat.dateTime(2017, 1, 11, 18, 30, 0)
    shot.endTime = TimeFormat.dateTime(2017, 1, 13, 19, 0, 0)
    @Suppress("KotlinConstantConditions")
    shot.night = false
    shot.landscapeId = "com.yowindow.village"
    map["12"] = shot

    shot = ShotSpec()
    shot.currentIcon = "currentWinter"
    shot.forecastIcon = "forecastWinter"
    shot.startTime = TimeFormat.dateTime(2017, 1, 11, 18, 30, 0)
    shot.endTime = TimeFormat.dateTime(2017, 1, 13, 20, 27, 0)
    @Suppress("KotlinConstantConditions")
    shot.night = false
    shot.landscapeId = "com.yowindow.town"
    shot.cityName = "Prague"
    map["13"] = shot

    return map
  }
  /**
   * Runs on the GL thread when posted by selectLocation. An unknown id shows a toast and changes
   * nothing but shotId and the cleared overrides.
   */
  fun showShot(id: String) {
    val map = createShotMap()
    shotId = id
    // Tutorial and sun-position overrides from the previous shot are dropped before the new scene
    // is staged.
    clearPendingOverrides()
    val shot = map[id]
    if (shot == null) {
        Toast.makeText(window.context, "Shot not found, id=${id}", Toast.LENGTH_SHORT).show()
        return
      }
    val controller = window.glView.controller
    val momentModel = window.model.momentModel
    val landscapeInfo = momentModel.location
    val timeZone = momentModel.moment.getTimeZone()
    // Debug time is the shot start shifted by the moment's time zone offset, so weather and time
    // helpers treat the shot start as "now".
    TimeFormat.setDebugTime(shot.startTime - TimeFormat.getTimeZoneOffset(timeZone))
    val endTime = shot.endTime
    // An endTime of 0 means no fixed moment, so the moment goes live at the debug time. For
    // example, with a zone offset of +1 h, an endTime of 18:30 local is set as 17:30 GMT.
    if (endTime != 0L) {
      momentModel.moment.setGmt(endTime - TimeFormat.getTimeZoneOffset(timeZone))
    } else {
      momentModel.moment.goLive()
    }

    AppContext.mainThread.post(ApplyLocationNameTask(landscapeInfo, shot))
    // Read after setDebugTime, so this is the shifted shot start; the current weather's start time
    // is moved to match it.
    val timeInPast = TimeFormat.now()
    val path = "weather/" + shot.currentIcon + ".js"
    var json: JsonObject? = null
    try {
      json = FileText.loadJson(path)
    } catch (e: IOException) {
      e.printStackTrace()
    }
    // A missing or unreadable file only prints the IOException; the null that follows then aborts
    // the shot with a RuntimeException.
    if (json == null) {
      throw RuntimeException("json load error, path: " + path)
    }
    json = DebugWeatherUtil.adjustCurrentDomStartTime(json, timeInPast)

    landscapeInfo.weather.current.setDebugJson(json)

    try {
      json = FileText.loadJson("weather/" + shot.forecastIcon + ".js")
    } catch (e: IOException) {
        e.printStackTrace()
    }

    if (json == null) {
      throw RuntimeException("json load error, path: " + path)
    }
    json = DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone)
    landscapeInfo.weather.forecast.setDebugJson(json)

    momentModel.invalidateAll()
    momentModel.moment.apply()
    momentModel.apply()
    momentModel.moment.finish()
    // On non-TV devices shot "2" opens the tutorial manager and sets weatherDebugPending, so the
    // next clearPendingOverrides closes it again.
    if (id == "2" && !Devices.instance.isTv()) {
        enableWeatherDebug()
    }

    var sheetView = controller.screen.sheetView
    if (sheetView == null) {
        throw IllegalStateException("Required value was null.")
    }
    // TV is always expanded, a tablet follows shot.night and a phone follows shot.day. Summer-mode
    // id "2" (day true, night false) expands on a phone and collapses on a tablet.
    sheetView.setExpanded(
          if (Devices.instance.isTv()) true
          else if (Devices.instance.isTablet()) shot.night else shot.day)
    // The callback does nothing, so this only previews the scene; saving a file goes through
    // captureNext, which passes captureToStore.
    prepareShot(shotCurrentLocaleIndex) {}
  }
  /**
   * Reads the lazy shotMap with the current shotId and throws if no spec exists for it. It posts
   * the localized location name to the main thread, then runs the callback once the landscape is
   * loaded and prepared.
   */
  private fun prepareShot(index: Int, callback: ()->Unit) {
    val momentModel = window.model.momentModel
    val landscapeInfo = momentModel.location
    val shot = shotMap[shotId] ?: throw IllegalStateException("Required value was null.")

    App.mainThread().post(ApplyLocaleNameTask(index, this, landscapeInfo, shot))

    loadImageThen(shot.landscapeId) {callback()}
  }

  /**
   * Three paths: if the landscape id is already shown, it goes straight to loadLandscapeThen. For
   * a new id, it waits for openTask's task to finish and then for the weather loader if that is
   * busy. If openTask returns null, or the id is null, it continues at once.
   */
  private fun loadImageThen(imageId: String?, runnable: Runnable?) {
    val id = imageId
    val landscape = window.glView.controller.landscape

    if (id == landscape.info?.id) {
      loadLandscapeThen(runnable)
      return
    }

    if (id != null) {
      var url = id

      // The URL ends with the current locale's cityCodes entry for shotId, and "640" is used when
      // that locale has none.
      if ("photo_lansdcape" == id) {
        val localeInfo = ScreenshotLocales.localeInfos[shotCurrentLocaleIndex]
        val cacheKey = localeInfo.cityCodes[shotId] ?: "640"
        url = "http://landscape." + YoModel.rootDomain + "/l/" + cacheKey
      }

      val imageLoadTask = window.openTask(url, true)
      if (imageLoadTask != null) {
        imageLoadTask.onFinishSignal.add(object : EventListener<Event> {
           override fun onEvent(event: Event?) {
             val weatherLoader = window.glView.weatherLoader
             // The weather may still be loading after the image task ends; ScreenshotEventListener
             // holds the continuation until the loader's finish signal fires.
             if (weatherLoader.isLoading()) {
               weatherLoader.onFinishSignal.add(ScreenshotEventListener(this@ScreenshotManager, runnable))
             } else loadLandscapeThen(runnable)
           }
        })
        return
      }

      loadLandscapeThen(runnable)
      return
    }
    loadLandscapeThen(runnable)
  }

  /** The weather has loaded after the shot's landscape: the landscape step follows. */
  internal fun runWhenCameraReady(runnable: Runnable?) {
    loadLandscapeThen(runnable)
  }

  /** The shot's landscape has loaded: the capture is prepared. */
  internal fun loadLandscape(runnable: Runnable?) {
    captureStoreLater(runnable)
  }

  /**
   * The landscape ticker is stopped first, and nothing here restarts it. A landscape still loading
   * gets a one-shot onLoaded listener; otherwise captureStoreLater runs at once.
   */
  internal fun loadLandscapeThen(runnable: Runnable?) {
    val glView = window.glView
    val landscape = glView.controller.landscape
    val landscapeContext = glView.controller.landscapeContext
    val ticker = landscapeContext.ticker
    ticker.stop()
    if (landscape.isLoading()) {
      landscape.onLoaded.once(OnLandscapeLoadedListener(landscape, this, runnable))
    } else {
      captureStoreLater(runnable)
    }
  }

  /** Opens the menu of the store screenshots. */
  fun open() {
    showShotMenu()
  }

  /**
   * requireViewById needs API 28, which is why the NewApi lint warning is suppressed.
   */
  @SuppressLint("NewApi")
  fun showShotMenu() {
    // The timer is read and paused on the GL thread, so playing keeps the state it had before the
    // menu opened.
    window.glThreadController.post {
      val timer = window.glView.controller.landscapeContext.timer
      playing = timer.isPlay()
      if (timer.isPlay()) timer.setPlay(false)
    }
    if (menuDialog == null) {
        val inflater = window.fragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.simple_list_layout, null)
        val itemList = mutableListOf<NamedItem>()

        if (SeasonalDecorController.forceVisible) {
          itemList.add(NamedItem("New Year, night", "1"))
          itemList.add(NamedItem("New Year, day", "2"))
        }
        else {
            itemList.add(NamedItem("Village, Current, Summer, day", "1"))
            itemList.add(NamedItem("Village, Summer, night", "2"))
        }
        itemList.add(NamedItem("Ocean, sunrise", "ocean_sunrise"))
        itemList.add(NamedItem("Village, Autumn, rain", "11"))
        itemList.add(NamedItem("Village, New Year, night", "12"))
        itemList.add(NamedItem("Town, New Year night", "13"))
        itemList.add(NamedItem("Airport, Summer, night", "3"))
        itemList.add(NamedItem("Seaside, nice weather", "4"))
        itemList.add(NamedItem("Oriental, Winter", "5"))
        itemList.add(NamedItem("Town, Rain", "6"))
        itemList.add(NamedItem("Americana, Winter", "7"))
        itemList.add(NamedItem("Valley, Autumn", "8"))
        itemList.add(NamedItem("Photo, fair", "9"))
        itemList.add(NamedItem("Station", "10"))
        itemList.add(NamedItem("Reset landscape context", "resetLandscapeContext"))
        itemList.add(NamedItem("Play/Pause", "pause"))
        itemList.add(NamedItem("Start shots process", "shotsProcess"))

        val listView = rootView.requireViewById<View>(R.id.list) as ListView
        listView.adapter = ArrayAdapter(window.fragment.requireActivity(), R.layout.simple_list_item, R.id.simple_list_item, itemList.toTypedArray())
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
          val item = listView.adapter.getItem(i) as NamedItem
          selectShot(item.id)
        }

        val builder = AlertDialog.Builder(window.fragment.activity)
        builder.setView(rootView)
        // Dismissing the menu posts SetPlayTask to the GL thread.
        builder.setOnDismissListener { di -> onMenuDismiss(di) }
        menuDialog = checkNotNull(builder.create())
        menuDialog!!.show()
    } else menuDialog!!.show()
  }

  /**
   * An id found in the map first schedules showShot through selectLocation. Every id, command ids
   * included, is then posted to ActionTask, after the showShot post.
   */
  private fun selectShot(id: String) {
    val shot = shotMap[id]
    if (shot != null) selectLocation(id)
    window.glThreadController.post(ActionTask(id, this))
  }

  fun selectLocation(id: String) {
    // The same fixed location id is selected before every scene, so each shot starts from one
    // location whatever the user had chosen.
    window.model.momentModel.location.select("2640729")
    window.glThreadController.post { showShot(id) }
  }

  /**
   * The dialog can be cancelled, and cancelling routes to cancelListener.
   */
  private fun showProgress() {
    val builder = AlertDialog.Builder(window.fragment.activity)
    builder.setMessage(Localizer.get("Please wait...")).setCancelable(true).setTitle("Taking screenshot")
    builder.setOnCancelListener(cancelListener)
    val dialog = builder.create()
    dialog.show()
    progressDialog = dialog
  }

  /**
   * Setting the path starts a capture at once; captureToStore calls this on the main thread.
   */
  fun setPath(value: String) {
    path = value
    startCapture()
  }

  private fun startCapture() {
    showProgress()
    window.glThreadController.post { captureAndSave() }
  }

  /**
   * captureFrame must run on the GL thread because it draws and reads GL pixels. The file write,
   * the toasts and the dialog are posted to the main thread.
   */
  internal fun captureAndSave() {
    val bitmap = captureFrame()
    if (bitmap == null) {
      App.mainThread().post {
          Toast.makeText(window.fragment.activity, "Cancelled", Toast.LENGTH_SHORT).show()
          checkNotNull(progressDialog).hide()
       }
      return
    }

    App.mainThread().post {
      val filePath = StorageRoot.getInstance().getDataRoot() + "/" + path
      // For a path of store_shots/<locale>/p3.png, the folder store_shots/<locale> under the data
      // root is created before the file is written.
      val i = filePath.lastIndexOf("/")
      if (i == -1) throw RuntimeException("Unexpected path, \"/\" missing")
      val dirPath = filePath.substring(0, i)
      val dir = File(dirPath)
      dir.mkdirs()
      try {
        Log2.info("exportBitmap(), path=" + filePath)
        compressToFile(bitmap, filePath)
      } catch (e: Exception) {
        Log2.error("file save error...\n$e")
      }
      bitmap.recycle()
      checkNotNull(progressDialog).hide()
      window.glThreadController.post(ScreenshotRefreshTask(this))
    }
  }

  /**
   * With three locales, index 2 steps to 3, which equals the size, so it wraps to 0 and the loop
   * ends; otherwise a looping run captures the next locale.
   */
  internal fun advanceLocale() {
    shotInProgress = false
    shotCurrentLocaleIndex++
    if (shotCurrentLocaleIndex == ScreenshotLocales.localeInfos.size) {
      shotCurrentLocaleIndex = 0
      looping = false
    }
    else if (looping)  captureNext()
  }

  fun captureNext() {
    if (shotInProgress) {
        AppContext.mainThread.post {
          Toast.makeText(window.fragment.activity, "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
        }
        return
    }
    shotInProgress = true
    // The same shotId is prepared again for the current locale, and then captureToStore sets the
    // output path.
    prepareShot(shotCurrentLocaleIndex){captureToStore()}
  }

  /**
   * Captures the current shotId once for every locale, starting from index 0.
   */
  fun startLoop() {
    looping = true
    shotCurrentLocaleIndex = 0
    captureNext()
  }

  internal fun togglePlay() {
    // xor true flips the flag; the timer then follows it.
    playing = playing xor true
    window.glView.controller.landscapeContext.timer.setPlay(playing)
  }

  fun stopCameraFocus() {
    cameraFocusing = false
    window.glView.controller.landscape.view.sky.cachedSunPosition = null
  }

  /**
   * Pins the sun's cached position at 58% of the sky width and 200 vector-scaled units above its
   * bottom, then redraws the sky. With width3 1000, height 800 and scale 1, the position is (580,
   * 600). captureStoreLater uses this only for shot "3".
   */
  fun focusCamera() {
    cameraFocusing = true
    val landscape = window.glView.controller.landscape
    val sky = landscape.view.sky

    sky.cachedSunPosition = PointF2(sky.getWidth3() * 0.58f, sky.height - 200 * landscape.view.getVectorScale())
    sky.invalidate()
    sky.apply()
  }

  private fun ignoreCancel(dialog: DialogInterface) {
  }

  /**
   * Draws one frame synchronously, then reads the whole stage. Marking the bitmap as having no
   * alpha makes the saved PNG opaque.
   */
  private fun captureFrame(): Bitmap? {
    val glView = window.glView
    if (cancelled) return null
    glView.renderer.onDrawFrame(null)
    if (cancelled) return null
    val stage = glView.stage
    val bitmap = BitmapRotator.readPixels(0, 0, stage.width, stage.height)
    if (cancelled) return null
    bitmap.setHasAlpha(false)
    return bitmap
  }

  /**
   * Undoes everything showShot set: overrides, debug time (0), fixed moment, both debug weather
   * JSONs and the location name. The model is then recomputed.
   */
  internal fun resetModel() {
    clearPendingOverrides()
    TimeFormat.setDebugTime(0L)
    val momentModel = window.model.momentModel
    val landscapeInfo = momentModel.location
    momentModel.moment.goLive()
    momentModel.moment.apply()
    landscapeInfo.weather.current.setDebugJson(null)
    landscapeInfo.weather.forecast.setDebugJson(null)
    landscapeInfo.requireInfo().resetName()
    momentModel.invalidateAll()
    momentModel.apply()
  }

  private fun enableWeatherDebug() {
    weatherDebugPending = true
    val tutorialManager = window.tutorialManager
    tutorialManager.setEnabled(true)
    tutorialManager.open()
  }

  private fun disableWeatherDebug() {
    weatherDebugPending = false
    val tutorialManager = window.tutorialManager
    tutorialManager.setEnabled(false)
    tutorialManager.close()
  }

  private fun clearPendingOverrides() {
    if (weatherDebugPending) disableWeatherDebug()
    if (cameraTracking)  stopCameraTracking()
    if (cameraFocusing) stopCameraFocus()
  }

  fun stopCameraTracking() {
    cameraTracking = false
    window.glView.controller.landscape.view.sky.cachedSunPosition = null
  }

  /**
   * Builds store_shots/<locale code>/<type><id><suffix>.png, where the type is "tv", "t" or "p"
   * (TV wins over tablet). For example, shot "3" on a phone gives p3.png, and ocean_sunrise on a
   * TV in New Year mode gives tv_ocean_sunrise_ny.png.
   */
  internal fun captureToStore() {
    val locale = ScreenshotLocales.localeInfos[shotCurrentLocaleIndex]
    var path = "store_shots"
    path += "/" + locale.code
    val devices = Devices.instance
    val device = if (devices.isTablet()) "t" else "p"
    val type = if (devices.isTv()) "tv" else device
    val newYear = if (SeasonalDecorController.forceVisible) "_ny" else ""
    // Non-numeric shot ids get a "_" prefix in the file name
    val id = if (shotId.toIntOrNull() == null) "_${shotId}" else shotId
    path += "/" + type + id + newYear + ".png"
    App.mainThread().post { setPath(path) }
  }

  /**
   * The landscape gets the shotId as a string and a runnable to call when it is ready. For shot
   * "3", the sun is focused before the caller's runnable runs.
   */
  internal fun captureStoreLater(runnable: Runnable?) {
    val landscape = window.glView.controller.landscape
    val extraTick = Runnable {
      if (shotId == "3") focusCamera()
      runnable?.run()
    }
    landscape.prepareShot("" + shotId, extraTick)
  }

  private fun onMenuDismiss(di: DialogInterface) {
    window.glThreadController.post(SetPlayTask(this))
  }

  /**
   * The quality argument is ignored for PNG. Exceptions from the stream reach captureAndSave's
   * catch. The toast is shown from the main thread because captureAndSave calls this inside a
   * main-thread post.
   */
  internal fun compressToFile(bmp: Bitmap, file: String) {
    var out: FileOutputStream? = null
    out = FileOutputStream(file)
    bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, out)
    out.flush()
    out.close()
    Toast.makeText(window!!.fragment.activity,"shot taken, path: $file",Toast.LENGTH_SHORT).show();
  }

  /**
   * Times are local, since showShot subtracts the zone offset from them, and an endTime of 0 means
   * the moment goes live. day and night pick the sheet's expanded state on phones and tablets.
   */
  internal class ShotSpec() {
    var currentIcon: String? = null
    var forecastIcon: String? = null
    var fadeInTime: Long = 0
    var startTime:Long = 0
    var endTime: Long = 0
    var fadeOutTime: Long = 0
    var day = false
    var night = false
    var landscapeId:String? = null
    var cityName: String? = null
  }

  companion object
}
