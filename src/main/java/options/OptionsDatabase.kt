/*
 * Declares the options database and builds it over one SqlDriver. create makes one queries object
 * per table, all bound to that same driver, and schema lays out the six tables of a new database.
 * Reads and writes go through the queries objects. A transaction opened on the database or on any
 * queries object runs on that one driver.
 */
package options

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database ("options.db"), written by hand in the shape SQLDelight generates: one
 * queries object per table, all sharing the driver's transactions.
 */
interface OptionsDatabase : Transacter {
    val jsonMapQueries: JsonMapQueries
    val locationQueries: LocationQueries
    val landscapeQueries: LandscapeQueries
    val appdataFileQueries: AppdataFileQueries
    val showcaseDao: ShowcaseQueries
    val groupDao: GroupQueries

    companion object {
        val schema: SqlDriver.Schema = OptionsDatabaseImpl.Schema

        fun create(driver: SqlDriver): OptionsDatabase = OptionsDatabaseImpl(driver)
    }
}

/**
 * Each queries object is made once, with the database, and keeps its own list of listening
 * queries. A write through one object therefore notifies only queries read through that same
 * object.
 */
private class OptionsDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), OptionsDatabase {
    override val jsonMapQueries = JsonMapQueries(driver)
    override val locationQueries = LocationQueries(driver)
    override val landscapeQueries = LandscapeQueries(driver)
    override val appdataFileQueries = AppdataFileQueries(driver)
    override val showcaseDao = ShowcaseQueries(driver)
    override val groupDao = GroupQueries(driver)

    /**
     * create runs its statements in the order shown. The column order it sets is what the mappers'
     * indexes rely on, and also the landscape and showcase inserts, which name no columns.
     */
    object Schema : SqlDriver.Schema {
        override val version: Int = 1

        override fun create(driver: SqlDriver) {
            driver.execute(null, "CREATE TABLE jsonMap (key TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)", 0)
            driver.execute(null, "CREATE TABLE location (key TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)", 0)
            // trimMargin strips each line up to its leading "|". Landscape rows are keyed by a
            // text id, the counters default to 0, and timestamp and the JSON columns may be null.
            driver.execute(null, """
                |CREATE TABLE landscape (
                |  id TEXT NOT NULL PRIMARY KEY,
                |  newFlag INTEGER NOT NULL DEFAULT 0,
                |  notified INTEGER NOT NULL DEFAULT 0,
                |  likeStatus INTEGER NOT NULL DEFAULT 0,
                |  redownloadPending INTEGER NOT NULL DEFAULT 0,
                |  timestamp INTEGER,
                |  orientation1Json TEXT,
                |  orientation2Json TEXT,
                |  filesExpirationGmt INTEGER NOT NULL DEFAULT 0,
                |  trialDaysCounter INTEGER NOT NULL DEFAULT 0,
                |  reserved INTEGER NOT NULL DEFAULT 0,
                |  trialTimestamp INTEGER NOT NULL DEFAULT 0,
                |  serverInfoJson TEXT,
                |  viewsJson TEXT,
                |  customJson TEXT,
                |  rewardedTrial INTEGER NOT NULL DEFAULT 0,
                |  openCounter INTEGER NOT NULL DEFAULT 0,
                |  serverVersionCheckTimestamp INTEGER NOT NULL DEFAULT 0
                |)
                """.trimMargin(), 0)
            // expirationGmt is text here, unlike landscape's integer filesExpirationGmt, and
            // AppdataFileEntity reads it as a String.
            driver.execute(null, "CREATE TABLE appdataFile (path TEXT NOT NULL PRIMARY KEY, expirationGmt TEXT NOT NULL)", 0)
            driver.execute(null, """
                |CREATE TABLE showcase (
                |  id INTEGER NOT NULL PRIMARY KEY,
                |  timestamp TEXT NOT NULL,
                |  groupCount INTEGER NOT NULL,
                |  version INTEGER NOT NULL,
                |  versionCheckTimestamp INTEGER NOT NULL,
                |  serverJson TEXT
                |)
                """.trimMargin(), 0)
            // group is a SQL keyword, so the name is quoted in every statement on it.
            // AUTOINCREMENT lets SQLite assign each id.
            driver.execute(null, """
                |CREATE TABLE "group" (
                |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |  groupId INTEGER NOT NULL,
                |  showcaseId INTEGER NOT NULL,
                |  serverJson TEXT NOT NULL,
                |  localJson TEXT NOT NULL
                |)
                """.trimMargin(), 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}
