/*
 * Plays a promo sequence on the station landscape as a tick-driven state machine. setUp sets the
 * clock to a fixed moment and feeds canned current and forecast weather JSON. It then asks the
 * base class to open the station landscape in summer. Once that landscape is entered,
 * startTimeWarp moves to state 1. The script waits two seconds, advances local time on every tick
 * until late morning, holds five seconds, then finishes.
 */
package weather.promo

import app.common.DebugFlags
import app.common.App
import app.sound.TimeFormat
import app.station.StationLandscape2
import app.town.seasonal.SeasonalDecorController
import rs.lib.mp.event.Event
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

class StationPromoScript(host: PromoController) : StationScript(host) {
  /**
   * 0 before the time warp, then 1 for the pause, 3 while time advances and 4 for the final hold;
   * 2 is never assigned.
   */
  private var state = 0
  private var stateStartTime: Long = 0

  override fun onTick(e: Event) {
    super.onTick(e)
    val location = controller.win.location
    val momentModel = location.momentModel
    val moment = momentModel.moment
    when (state) {
      1 -> {
        if (System.currentTimeMillis() - stateStartTime < 2000) {
          return
        }
        state = 3
        stateStartTime = System.currentTimeMillis()
      }
      3 -> {
        // Scales with the timer period: with a delay of 25 and a divider of 1, delta is 14400000 *
        // 25 / 1000 = 360000 added per tick.
        val delta = (14400000 * timer.delay / 1000f / DebugFlags.timeDivider).toLong()
        val momentValue = moment.getLocalTime() + delta
        moment.setLocalTime(momentValue)
        moment.apply()
        momentModel.invalidateAll()
        momentModel.apply()
        // Hours, minutes and seconds are each tested against their own threshold, so 11:15:01, for
        // example, moves on to the final hold.
        if (TimeFormat.getHours(momentValue) >= 11 && TimeFormat.getMinutes(momentValue) >= 15 && TimeFormat.getSeconds(momentValue) > 0) {
          state = 4
          stateStartTime = System.currentTimeMillis()
        }
      }
      4 -> {
        if (System.currentTimeMillis() - stateStartTime < 5000) {
          return
        }
        finish()
      }
    }
  }

  override fun setUp() {
    state = 0
    val locationModel = controller.win.location
    val location = locationModel.location
    val moment = locationModel.momentModel.moment
    val zone = moment.getTimeZone()
    val time = TimeFormat.dateTime(2014, 9, 9, 5, 12, 0) - (location.requireInfo().timeZone * 3600000L).toLong()
    // Minute correction between that target and the real clock, so a 90000 ms difference gives 1
    // after integer division.
    TimeFormat.setGmtCorrectionMinutes(((time - System.currentTimeMillis()) / 60000L).toInt())
    val gmt = TimeFormat.dateTime(2014, 9, 11, (3 - zone).toInt(), 0, 0) - zone.toInt()
    locationModel.momentModel.moment.setGmt(gmt)
    begin("com.yowindow.station", "summer")
    var json = controller.loadWeatherJson("currentForPromo")
    json = DebugWeatherUtil.adjustCurrentDomStartTime(json, gmt)
    val currentWeather = location.weather.current
    currentWeather.debugJson = json
    json = controller.loadWeatherJson("forecastForPromo")
    json = checkNotNull(DebugWeatherUtil.adjustForecastDomStartTime(json, zone))
    val forecast = location.weather.forecast
    forecast.debugJson = json
    App.mainThreadController.post {
      val info = checkNotNull(location.mainInfo)
      info.name = controller.locale.getCityName("10")
      val locationManager = YoModel.locationManager
      locationManager.invalidate()
      locationManager.apply()
    }
  }

  override fun startTimeWarp() {
    state = 1
    stateStartTime = System.currentTimeMillis()
    val landscape = controller.win.landscapeView.screen.landscape as StationLandscape2
    landscape.timeWarpController.start()
  }

  override fun doFinish() {
    SeasonalDecorController.forceVisible = false
    SnowmanPart.setEnabled(false)
  }

  companion object
}
