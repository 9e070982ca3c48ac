/*
 * Builds the RemoteViews of a clock widget from a WidgetLocation's moment, location and weather.
 * It can also redraw on a schedule through two TickScheduler timers. The host assigns widgetInfos
 * and calls the size, compact, refreshing and click-action setters, then calls buildRemoteViews.
 * That method picks a layout, applies the background and text colors, and fills the clock, date,
 * location, temperature, wind and button views. setupTickers and start create and run the tickers
 * only while showDateViews is true, and setupTickers must come first. Each tick reschedules its
 * timer and dispatches updateEvent, and onUpdate clears those listeners and stops and drops both
 * tickers.
 */
package clockwidget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.AlarmClock
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import app.common.DebugFlags
import app.sound.TimeFormat
import app.sound.TimeServices
import app.widget2.RemoteViewsHelper
import clockview.AlarmTextProvider
import app.clockwidget.TextDrawer
import app.clockwidget.ClockWidgetBuilder
import app.clockwidget.TextMeasurer
import app.common.AppContext
import app.log.Logger
import kotlin.math.roundToInt
import app.locale.DateNames
import app.locale.Localizer
import app.display.DisplayUtils
import app.display.DisplayUtils2
import util.PendingIntentFactory
import rs.lib.mp.event.Signal
import widget2.PendingIntentBuilder
import widget2.WidgetLocation
import hh.WidgetBackgroundHelper
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetSettings

class ClockWidgetController constructor(private val model: WidgetLocation) : WidgetPresenter() {
  /**
   * Must be assigned before buildRemoteViews or either color helper runs, or reading it throws
   * UninitializedPropertyAccessException. Its theme picks the layout and decides whether
   * backgrounds and text colors are applied.
   */
  lateinit var widgetInfos: WidgetSettings
  @JvmField
  var updateEvent = Signal<Any>()
  private val context: Context = AppContext.context
  private val clockViewParamsBuilder = ClockWidgetBuilder(context)
  /**
   * A single shared instance, returned by buildRemoteViews whenever the location has no resolved
   * id.
   */
  private val emptyViews: RemoteViews = RemoteViews(context.packageName, R.layout.empty_layout)
  /**
   * Selects between two paths in buildRemoteViews: the locally formatted clock and date path
   * (true) or the ClockWidgetBuilder parameter path (false). It also gates ticker creation and
   * start.
   */
  private val showDateViews = false
  private val dateTextMeasurer = TextMeasurer(context)
  private val clockTextLayout = TextDrawer(context)
  private var logTag = "ClockBigViewController"
  private var clockTicker: TickScheduler? = null
  private var dateTicker: TickScheduler? = null
  private var configClickAction: PendingIntentBuilder? = null
  private var refreshClickAction: PendingIntentBuilder? = null
  private var compact = false
  /**
   * Holds the value passed to setHeight, not setWidth; it is the second argument of
   * ClockWidgetBuilder.setSize.
   */
  private var width = 0
  /**
   * Set by setWidth; bindDateView also uses it as the width limit when fitting the alarm text.
   */
  private var availableWidth = 0
  private var wide = false
  private var refreshing = false

  init {
    if (DebugFlags.enabled) {
      // With DebugFlags on, each instance logs under its own toString so that several widgets can
      // be told apart.
      logTag = this.toString()
    }
  }

  private fun formatDateLine(): String {
    val snapshot = model.momentModel
    val time = snapshot.moment.getLocalTime()
    // TimeFormat.getMonth is 0-based, like the name table.
    val monthName = DateNames.longMonthNames[TimeFormat.getMonth(time)]
    val day = "" + TimeFormat.getDayOfMonth(time)
    val weekday = TimeFormat.getDayOfWeek(time)
    // getDayOfWeek is read as 1-based here, so the value 1 selects index 0 of the name table.
    val weekdayName = DateNames.longDayNames[weekday - 1]
    return TimeServices.formatter().formatDate(monthName, weekdayName, day, Localizer.getLocale())
  }

  /**
   * Same as formatDateLine but with the short month name; bindDateView measures and shows this
   * form when an alarm is added to the line.
   */
  private fun formatShortDate(): String {
    val snapshot = model.momentModel
    val time = snapshot.moment.getLocalTime()
    val monthName = DateNames.shortMonthNames[TimeFormat.getMonth(time)]
    val day = "" + TimeFormat.getDayOfMonth(time)
    val weekday = TimeFormat.getDayOfWeek(time)
    val weekdayName = DateNames.longDayNames[weekday - 1]
    return TimeServices.formatter().formatDate(monthName, weekdayName, day, Localizer.getLocale())
  }

  private fun log(message: String) {
    if (Logger.enabled) {
      Logger.log(logTag, message)
    }
  }

  private fun onClockTick() {
    log("onClockControllerTick")
    // Rescheduling before dispatching matters because TickScheduler reapplies its stored interval
    // after the dispatch returns, so the value set here is the one the restarted timer uses.
    scheduleClockTick()
    updateEvent.dispatch()
  }

  private fun onDateTick() {
    log("onDateControllerTick")
    scheduleDateTick()
    updateEvent.dispatch()
  }

  private fun scheduleClockTick() {
    val moment = model.momentModel.moment
    // A non-live moment leaves the ticker's previous interval in place.
    if (!moment.isLive()) {
      return
    }
    val time = moment.getLocalTime()
    val second = 1000L
    val msTillSecondTick = 60 - TimeFormat.getSeconds(time).toLong() - 1
    val msLeftToSecondTick = second - time % second + 100
    // Aims 100 ms past the next minute boundary. At 12:00:42.300, 17 whole seconds remain, plus
    // 1000 - 300 + 100 = 800 ms, giving 17800 ms and a tick at 12:01:00.100.
    val timerInterval = msTillSecondTick * second + msLeftToSecondTick
    log("updateClockTimerInterval: next tick after $timerInterval")
    clockTicker?.setInterval(timerInterval)
  }

  private fun bindClockView(views: RemoteViews) {
    val snapshot = model.momentModel
    val formatter = TimeServices.formatter()
    val time = snapshot.moment.getLocalTime()
    val clockText = formatter.formatTime(time, false, false)
    views.setTextViewText(R.id.clock, clockText)
    setTextAndColor(views, R.id.clock, clockText)
    var amPmText = formatter.formatAmPm(time)
    // An empty AM/PM string hides the AM/PM view; with DebugFlags on, "AM" is forced so the view
    // always shows.
    var amPmVisibility = (amPmText != "")
    if (DebugFlags.enabled) {
      amPmText = "AM"
      amPmVisibility = true
    }
    var clockTextSize = DisplayUtils.dpToPx(context, 48)
    if (wide) {
      clockTextSize = DisplayUtils.dpToPx(context, 64)
    }
    RemoteViewsHelper.setTextSizePx(views, R.id.clock, clockTextSize)
    var paddingPx = DisplayUtils.dpToPx(context, 2)
    // TextDrawer.draw returns the text size to use and the top and bottom padding, and these
    // replace the 48 or 64 dp request.
    var clockLayout = clockTextLayout.draw(0, clockTextSize, clockText, paddingPx)
    RemoteViewsHelper.setTextSizePx(views, R.id.clock, clockLayout.textSize)
    var paddingTop = clockLayout.top
    var paddingBottom = clockLayout.bottom
    views.setViewPadding(R.id.clock, 0, paddingTop, 0, paddingBottom)
    val amPmVisibilityInt = if (amPmVisibility) View.VISIBLE else View.GONE
    views.setViewVisibility(R.id.ampm, amPmVisibilityInt)
    if (amPmVisibility) {
      setTextAndColor(views, R.id.ampm, amPmText)
      // AM/PM is laid out at a third of the clock size, using integer division, so 192 px becomes
      // 64 px.
      clockLayout = clockTextLayout.draw(0, clockTextSize / 3, amPmText, paddingPx)
      RemoteViewsHelper.setTextSizePx(views, R.id.ampm, clockLayout.textSize)
      paddingTop = clockLayout.top
      paddingBottom = clockLayout.bottom
      views.setViewPadding(R.id.ampm, 0, paddingTop, 0, paddingBottom)
    }
    if (Logger.enabled) {
      Logger.log("ClockController, updated with text: $clockText")
    }
  }

  private fun bindDateView(views: RemoteViews) {
    val dateText = formatDateLine()
    setTextAndColor(views, R.id.date, dateText)
    val alarmText = AlarmTextProvider.getNextAlarmText(context)
    var alarmTextVisible = !TextUtils.isEmpty(alarmText)
    if (alarmTextVisible && alarmText != null) {
      val halfMargin = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
      val alarmIconWidth = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + halfMargin
      val textSize: Int = if (wide) {
        context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
      } else {
        context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
      }
      val shortDateText = formatShortDate()
      dateTextMeasurer.textSize = textSize
      val dateTextWidth = dateTextMeasurer.measureWidth(shortDateText)
      val alarmTextWidth = dateTextMeasurer.measureWidth(alarmText)
      // The alarm fits only if the total stays below availableWidth. The total is the icon (date
      // text size plus half margin), the short date, the alarm text and another half margin. With
      // a half margin of 8, a date size of 14 and widths of 60 and 40, the total is 22 + 100 + 8 =
      // 130, so an availableWidth of 130 hides the alarm.
      val totalWidth = alarmIconWidth + (dateTextWidth + alarmTextWidth) + halfMargin
      if (totalWidth >= availableWidth) {
        alarmTextVisible = false
      }
      if (alarmTextVisible) {
        // When the alarm fits, the long date is replaced by the short form that was measured.
        setTextAndColor(views, R.id.date, shortDateText)
      }
    }
    val alarmVisibility = if (alarmTextVisible) View.VISIBLE else View.GONE
    views.setViewVisibility(R.id.alarm_container, alarmVisibility)
    if (alarmTextVisible) {
      setTextAndColor(views, R.id.alarm_time, alarmText)
      RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
      // Tapping the alarm row opens the system alarm list through AlarmClock.ACTION_SHOW_ALARMS.
      val alarmPendingIntent = PendingIntentFactory.create(
          context, 0, Intent(AlarmClock.ACTION_SHOW_ALARMS), 0)
      views.setOnClickPendingIntent(R.id.alarm_container, alarmPendingIntent)
    }
  }

  private fun scheduleDateTick() {
    val moment = model.momentModel.moment
    if (!moment.isLive()) {
      return
    }
    val time = moment.getLocalTime()
    val day = TimeFormat.DAY_MS
    // Lands 100 ms after the end of the current DAY_MS period of local time: if time % DAY_MS is
    // DAY_MS - 1000, the next tick comes after 1100 ms.
    val timerInterval = day - time % day + 100
    log("updateDateTimerInterval: next tick after $timerInterval")
    dateTicker?.setInterval(timerInterval)
  }

  /**
   * Acts as disposal. It clears the updateEvent listeners and stops and nulls both tickers, so a
   * later start fails its checkNotNull until setupTickers runs again.
   */
  override fun onUpdate() {
    log("dispose")
    updateEvent.removeAll()
    dateTicker?.stop()
    dateTicker = null
    clockTicker?.stop()
    clockTicker = null
  }

  fun buildRemoteViews(): RemoteViews {
    // The size reaches the builder even before the early return below, with availableWidth first
    // and the setHeight value second.
    clockViewParamsBuilder.setSize(availableWidth, width)
    // Without a resolved location id, the shared empty layout is returned and nothing else is
    // bound.
    val locationId = model.location.resolvedId ?: return emptyViews
    val locationInfo = LocationInfoCollection.get(locationId)
    val title = locationInfo.formatTitle()
    clockViewParamsBuilder.setMoment(model.momentModel)
    // First picks the bold or regular layout, and the device-theme layout replaces it when that
    // theme is set. Wide then switches to the 145 variants by the same rule, so wide plus device
    // theme ends on clock_widget_layout_145_device_theme.
    var layoutId: Int
    if (widgetInfos.boldFont) {
      layoutId = R.layout.clock_widget_layout_bold
    } else {
      layoutId = R.layout.clock_widget_layout
    }
    val theme = widgetInfos.theme
    if (theme == WidgetSettings.Theme.THEME_DEVICE) {
      layoutId = R.layout.clock_widget_layout_device_theme
    }
    if (wide) {
      if (widgetInfos.boldFont) {
        layoutId = R.layout.clock_widget_layout_145_bold
      } else {
        layoutId = R.layout.clock_widget_layout_145
      }
      if (theme == WidgetSettings.Theme.THEME_DEVICE) {
        layoutId = R.layout.clock_widget_layout_145_device_theme
      }
    }
    var views = RemoteViews(context.packageName, layoutId)
    // Device-theme layouts keep their own background; only the other themes get
    // WidgetBackgroundHelper's background.
    if (theme != WidgetSettings.Theme.THEME_DEVICE) {
      WidgetBackgroundHelper.applyBackground(views, R.id.widget_background, widgetInfos, model.backgroundStyle)
    }
    val locationNameId: Int
    if (showDateViews) {
      bindDateView(views)
      bindClockView(views)
      locationNameId = R.id.location_name
    } else {
      clockViewParamsBuilder.setSecondaryText(title)
      val clockViewParams = clockViewParamsBuilder.createParams()
      var visibility = clockViewParams.useLongFormat
      RemoteViewsHelper.setVisible(views, R.id.ampm, visibility)
      // No clock text is set on this path. Instead, RemoteViews calls setTimeZone, setFormat12Hour
      // and setFormat24Hour on the views by name, passing the builder's offset and date pattern.
      views.setString(R.id.ampm, "setTimeZone", clockViewParams.timeOffset)
      applyTextColor(views, R.id.ampm)
      views.setString(R.id.clock, "setTimeZone", clockViewParams.timeOffset)
      applyTextColor(views, R.id.clock)
      var clockLayout = clockViewParams.layoutParams.clock
      RemoteViewsHelper.setTextSizePx(views, R.id.clock, clockLayout.textSize)
      views.setViewPadding(R.id.clock, 0, clockLayout.top, 0, clockLayout.bottom)
      clockLayout = clockViewParams.layoutParams.ampm
      views.setViewPadding(R.id.ampm, 0, clockLayout.top, 0, clockLayout.bottom)
      views.setTextViewTextSize(R.id.ampm, 0, clockLayout.textSize.toFloat())
      views.setCharSequence(R.id.date, "setFormat24Hour", clockViewParams.datePattern)
      views.setCharSequence(R.id.date, "setFormat12Hour", clockViewParams.datePattern)
      views.setString(R.id.date, "setTimeZone", clockViewParams.timeOffset)
      applyTextColor(views, R.id.date)
      visibility = clockViewParams.locationBelow
      // When locationBelow is true, location_name_below becomes the shown name view and
      // location_name is hidden; otherwise the reverse happens.
      locationNameId = if (visibility) R.id.location_name_below else R.id.location_name
      visibility = !visibility
      RemoteViewsHelper.setVisible(views, if (visibility) R.id.location_name_below else R.id.location_name, false)
      visibility = clockViewParams.hasExtraText
      // When there is extra text, the alarm row shows and both empty gap views are hidden; without
      // it, the gaps show in its place.
      RemoteViewsHelper.setVisible(views, R.id.alarm_container, visibility)
      RemoteViewsHelper.setVisible(views, R.id.underline_box_top_empty_gap, !visibility)
      RemoteViewsHelper.setVisible(views, R.id.underline_box_bottom_empty_gap, !visibility)
      if (visibility) {
        setTextAndColor(views, R.id.alarm_time, clockViewParams.extraText)
        RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
        var alarmPendingIntent = PendingIntentFactory.create(context, 0, Intent(AlarmClock.ACTION_SHOW_ALARMS), 0)
        views.setOnClickPendingIntent(R.id.alarm_container, alarmPendingIntent)
      }
    }
    RemoteViewsHelper.setVisible(views, locationNameId, true)
    setTextAndColor(views, locationNameId, title)
    val snapshot = model.momentModel
    var weather = snapshot.weather
    val temperatureRaw = WeatherUtil.formatTemperature(weather, false, false)
    // A "?" from formatTemperature counts as no weather: the weather icon is hidden and the wind
    // view also shows "?".
    val hasTemperature = "?" != temperatureRaw
    setTextAndColor(views, R.id.temperature, temperatureRaw)
    val iconSet = widgetInfos.resolveIconSet(context)
    WidgetBackgroundHelper.setWeatherIcon(views, R.id.weather_icon, iconSet, model.momentModel)
    RemoteViewsHelper.setVisible(views, R.id.weather_icon, hasTemperature)
    val windSpeed = WeatherUtil.formatWindSpeed(weather)
    val windDirection = WeatherUtil.formatShorterWindDirection(weather)
    // The direction is appended after a space only when it is non-empty; otherwise only the speed
    // is shown.
    val windRaw = if ((!TextUtils.isEmpty(windDirection))) "$windSpeed $windDirection" else windSpeed
    setTextAndColor(views, R.id.wind, if (hasTemperature) windRaw else "?")
    RemoteViewsHelper.setVisible(views, R.id.buttons_container, model.info.showControls)
    WidgetBackgroundHelper.applyLayout(views, widgetInfos, compact)
    // The configuration button is hidden on Android 12 (API 31, S) and later.
    RemoteViewsHelper.setVisible(views, R.id.configuration, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) false else true)
    // Click intents are attached only when their builders were set, and they are rebuilt on every
    // call.
    configClickAction?.let { views.setOnClickPendingIntent(R.id.btn_configuration, it.build()) }
    refreshClickAction?.let { views.setOnClickPendingIntent(R.id.btn_refresh, it.build()) }
    WidgetBackgroundHelper.applyRefreshState(views, widgetInfos, refreshing)

    // A new wrapper is created rather than using the shared emptyViews, so added children never
    // pile up in that instance.
    if (theme == WidgetSettings.Theme.THEME_DEVICE) {
      // device theme layouts are wrapped into an empty root layout
      views = RemoteViews(context.packageName, R.layout.empty_layout).apply {
        addView(R.id.empty_layout_root, views)
      }
    }

    return views
  }

  override fun onIntent(intent: Intent): Boolean {
    return false
  }

  /**
   * Tickers are created only when showDateViews is true, and start requires this call first.
   */
  fun setupTickers(widgetController: ClockWidgetController2) {
    if (!showDateViews) return
    dateTicker = TickScheduler()
    clockTicker = TickScheduler()
  }

  fun start() {
    log("start")
    if (!showDateViews) return
    // Throws IllegalStateException if setupTickers was not called, or if onUpdate has since
    // dropped the ticker.
    checkNotNull(dateTicker)
    // Scheduling before start matters because TickScheduler.start builds its DelayTimer from the
    // interval stored at that moment.
    scheduleDateTick()
    dateTicker?.tickEvents?.add {
      onDateTick()
    }
    dateTicker?.start()
    checkNotNull(clockTicker)
    clockTicker?.tickEvents?.add {
      onClockTick()
    }
    scheduleClockTick()
    clockTicker?.start()
  }

  protected fun applyTextColor(remoteViews: RemoteViews, id: Int) {
    // Under the device theme, text keeps the colors from its layout.
    if (widgetInfos.theme == WidgetSettings.Theme.THEME_DEVICE) {
      return
    }
    // OR-ing in 0xff000000 forces full opacity, so a stored color of 0x00FFFFFF is drawn as opaque
    // white.
    remoteViews.setTextColor(id, 0xff000000.toInt() or widgetInfos.textColor)
  }

  protected fun setTextAndColor(
      remoteViews: RemoteViews,
      id: Int,
      text: String?
  ) {
    remoteViews.setTextViewText(id, text)
    applyTextColor(remoteViews, id)
  }

  fun setConfigClickAction(value: PendingIntentBuilder?) {
    configClickAction = value
  }

  fun setRefreshClickAction(value: PendingIntentBuilder?) {
    refreshClickAction = value
  }

  /**
   * The refresh button dims while the weather is being refreshed.
   */
  fun setRefreshing(value: Boolean) {
    refreshing = value
  }

  fun setCompact(value: Boolean) {
    compact = value
  }

  fun setHeight(value: Int) {
    width = value
    // Stores the value into width, not availableWidth; wide turns on at 145 dp converted to
    // pixels.
    wide = (value >= DisplayUtils.dpToPx(context, 145))
  }

  fun setWidth(value: Int) {
    availableWidth = value
  }

  companion object {}
}
