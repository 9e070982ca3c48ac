/*
 * Records when appdata files expire. A usage mark adds a time span to the current GMT time,
 * formats the sum as text and inserts the path and text into the options database on a background
 * coroutine.
 */
package yo.lib.mp.model.appdata

import app.common.App
import rs.lib.mp.task.CoroutineTask
import app.sound.TimeFormat
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {
  fun markFileUsage(filePath: String, timeSpanMs: Long) {
    // Example: a span of 604800000 at current time t stores t + 604800000, formatted by
    // TimeFormat.
    val expirationGmt = TimeFormat.currentGmtMillis() + timeSpanMs
    setFileExpirationGmt(filePath, expirationGmt)
  }

  private class InsertTask(private val filePath: String, private val expirationGmt: String) :
    CoroutineTask(App.backgroundDispatcher) {
    override fun doRun() {
      MpOptionsDatabaseAccess.db.appdataFileQueries.insert(filePath, expirationGmt)
    }
  }

  fun setFileExpirationGmt(filePath: String, expirationGmt: Long) {
    // A null format result throws here, so no record is inserted without an expiration.
    val gmtString = TimeFormat.format(expirationGmt) ?: throw IllegalStateException("gmtString is null")
    InsertTask(filePath, gmtString).start()
  }

  companion object {
    // 7 days
    const val TEXTURE_EXPIRATION_AGE_MS = 604800000L
    const val LANDSCAPE_EXPIRATION_AGE_MS = 604800000L
  }
}
