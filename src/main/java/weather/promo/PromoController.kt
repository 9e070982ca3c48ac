/*
 * Cycles through a fixed list of promo scripts and gives them shared helpers. Construction picks a
 * locale, sets its unit system, applies it, and posts a later rename of the current location to
 * that locale's city name. Each tick cancels the running script and starts the next one, wrapping
 * back to the first.
 */
package weather.promo

import app.YoWindowApp
import app.common.App
import app.screenshot.ScreenshotLocales
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileText
import rs.lib.mp.script.Script
import yo.lib.mp.model.YoModel

class PromoController(val win: YoWindowApp) {
  private val scripts: Array<Script> = arrayOf(StationPromoScript(this))
  private var currentScript: Script? = null
  private var scriptIndex: Int = 0
  @JvmField
  var locale: ScreenshotLocales.LocaleInfo
  init {
    val location = win.location.location
    location.resolvedId
    var locale = ScreenshotLocales.findLocaleInfo("ru")
    App.instance.post {
      val info = checkNotNull(location.mainInfo)
      info.name = checkNotNull(locale.cityNames["10"]) as String
      info.apply()
      val locationManager = YoModel.locationManager
      locationManager.invalidate()
      locationManager.apply()
    }
    // The region key stands for the unit system.
    locale.regionKey = "metric"
    this.locale = locale
    ScreenshotLocales.applyLocale(locale)
  }

  /**
   * From "currentForPromo" the path is weather/currentForPromo.js; a read error is printed, then
   * raised as a RuntimeException, so callers never get null.
   */
  fun loadWeatherJson(name: String): JsonObject {
    val path = "weather/" + name + ".js"
    val json: JsonObject? = try {
      FileText.readAssetJson(path)
    } catch (e: IOException) {
      e.printStackTrace()
      null
    }
    if (json == null) {
      throw RuntimeException("json load error, path: " + path)
    }
    return json
  }

  fun tick() {
    playNextScript()
  }

  fun playNextScript() {
    val script = currentScript
    script?.cancel()
    // With the single script here, the index goes 0 to 1 after each start and is reset to 0 on the
    // next call, so the same script restarts.
    if (scriptIndex == this.scripts.size) {
      scriptIndex = 0
    }
    val newScript = this.scripts[scriptIndex]
    newScript.start()
    currentScript = newScript
    scriptIndex++
  }
}
