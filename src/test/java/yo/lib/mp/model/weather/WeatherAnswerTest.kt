package yo.lib.mp.model.weather

import yo.host.HostStart
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonDownloadTask
import stubs.server.StandInServer
import stubs.server.StandInServerRule
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherAnswerTest {
    @get:Rule
    val rule = StandInServerRule()

    /**
     * The URL is built on the rule server's rootDomain and asks for JSON output in format 2.
     */
    private fun url(query: String) = "http://android1.${rule.server.rootDomain}/cgi-bin/wimo/server/index.pl?$query&output=json&format=2"

    private fun run(task: JsonDownloadTask) {
        task.start()
        HostStart.idleUntil { task.isFinished }
        // idleUntil can return on a timeout, so this check fails the test before an unfinished
        // answer is read.
        assertTrue(task.isFinished)
    }

    @Test
    fun currentWeatherAnswerIsReadAndSurvivesTheCacheFile() {
        val task = JsonDownloadTask(url("request=current&location=2643743"))
        run(task)
        val weather = task.jsonObject!!["weather"]!!.jsonObject
        val record = CurrentWeatherRecord("gn:2643743", "current", null)
        record.readWeatherJson(weather)
        // The times are set by hand because the record never went through a download task. With
        // the download time at now and an expiry of 900 s, the record counts as updated.
        record.successfulDownloadTime = System.currentTimeMillis()
        record.setDownloadTime(record.successfulDownloadTime)
        record.expireAgeSec = 900

        assertTrue(record.weather.have)
        assertEquals(StandInServer.PROVIDER_ID, record.weather.provider.id)
        assertTrue(record.weather.temperature.isProvided)
        assertNotNull(record.weather.sky.clouds.value)
        assertTrue(record.isUpdated)

        // fromJson returns the base record type, and the cast checks that a current record comes
        // back as a current record.
        val stored = WeatherCacheRecord.fromJson(record.toJson()) as CurrentWeatherRecord
        assertEquals(record.weather.temperature.value, stored.weather.temperature.value)
        assertEquals(record.weather.sky.clouds.value, stored.weather.sky.clouds.value)
        assertEquals(record.weather.wind.speed.value, stored.weather.wind.speed.value)
        assertEquals(record.downloadTimeAsDate, stored.downloadTimeAsDate)
    }

    @Test
    fun forecastIntervalsAreLinkedInTimeOrder() {
        val task = JsonDownloadTask(url("request=forecast&location=gn:2147714"))
        run(task)
        val record = ForecastWeatherRecord("gn:2147714", "forecast", null)
        record.readForecastJson(task.jsonObject!!["weather"]!!.jsonObject)

        // There must be more than 24 intervals so that the chain check below covers a long run.
        assertTrue(record.intervals.size > 24)
        for (i in 0 until record.intervals.size - 1) {
            // Each interval's end equals the start of the next, so the chain has no gaps or
            // overlaps.
            assertEquals(record.intervals[i].end, record.intervals[i].next!!.start)
        }
        // One millisecond past interval 3's start lies inside it, so the lookup must return that
        // interval.
        val t = record.intervals[3].start + 1
        assertEquals(record.intervals[3], record.findIntervalForGmt(t))
    }
}
