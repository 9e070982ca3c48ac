/*
 * Pairs each table of the options database with a row class and a queries class. Reads return a
 * BoundQuery, which runs its SQL with positional parameters each time it is executed and maps
 * every cursor row to a row object by column index. Writes run at once through exec and then call
 * notifyQueries with an identifier no other write here uses, so listening queries of the same
 * object re-read. Row classes and mappers must follow the column order of the OptionsDatabase
 * schema.
 */
package options

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver

// Rows and queries of the options database, in the shape SQLDelight generates. Values are bound
// as parameters.

data class JsonMap(val key: String, val json: String)

data class LocationRecord(val key: String, val json: String)

data class LandscapeRecord(
    val id: String,
    val newFlag: Long,
    val notified: Long,
    val likeStatus: Long,
    val redownloadPending: Long,
    val timestamp: Long?,
    val orientation1Json: String?,
    val orientation2Json: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val reserved: Long,
    val trialTimestamp: Long,
    val serverInfoJson: String?,
    val viewsJson: String?,
    val customJson: String?,
    val rewardedTrial: Long,
    val openCounter: Long,
    val serverVersionCheckTimestamp: Long,
)

data class AppdataFileEntity(val path: String, val expirationGmt: String)

data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Long,
    val version: Long,
    val versionCheckTimestamp: Long,
    val serverJson: String?,
)

data class GroupEntity(val id: Long, val groupId: Long, val showcaseId: Long, val serverJson: String, val localJson: String)

/** A query with bound parameters, re-run on each execute. */
private class BoundQuery<T : Any>(
    private val driver: SqlDriver,
    queries: MutableList<Query<*>>,
    private val sql: String,
    private val args: List<Any?>,
    mapper: (SqlCursor) -> T,
) : Query<T>(queries, mapper) {
    /**
     * SQL parameters are numbered from 1, hence i + 1. A null binds SQL NULL, and any type other
     * than String or Long throws IllegalArgumentException.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, sql, args.size) {
        args.forEachIndexed { i, v ->
            when (v) {
                null -> bindString(i + 1, null)
                is String -> bindString(i + 1, v)
                is Long -> bindLong(i + 1, v)
                else -> throw IllegalArgumentException("unsupported $v")
            }
        }
    }
}

/**
 * Binds the arguments in order, widening Int to Long. Any type other than null, String, Long or
 * Int throws IllegalArgumentException.
 */
private fun SqlDriver.exec(sql: String, vararg args: Any?) {
    execute(null, sql, args.size) {
        args.forEachIndexed { i, v ->
            when (v) {
                null -> bindString(i + 1, null)
                is String -> bindString(i + 1, v)
                is Long -> bindLong(i + 1, v)
                is Int -> bindLong(i + 1, v.toLong())
                else -> throw IllegalArgumentException("unsupported $v")
            }
        }
    }
}

class JsonMapQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * A query joins this list when it gets its first listener. notifyQueries reads the list after
     * each write, so only queries made by this object hear of its writes.
     */
    internal val queries = mutableListOf<Query<*>>()

    fun get(key: String): Query<JsonMap> =
        BoundQuery(driver, queries, "SELECT key, json FROM jsonMap WHERE key = ?", listOf(key)) { JsonMap(it.getString(0)!!, it.getString(1)!!) }

    /**
     * INSERT OR REPLACE overwrites the row with the same key, so insert also serves as update.
     */
    fun insert(key: String, json: String) {
        driver.exec("INSERT OR REPLACE INTO jsonMap (key, json) VALUES (?, ?)", key, json)
        // Inside a transaction the notification is queued once per identifier and sent after
        // commit. Outside one, listeners are told at once.
        notifyQueries(1) { queries }
    }
}

class LocationQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    internal val queries = mutableListOf<Query<*>>()

    fun selectAll(): Query<LocationRecord> =
        BoundQuery(driver, queries, "SELECT key, json FROM location", emptyList()) { LocationRecord(it.getString(0)!!, it.getString(1)!!) }

    fun insert(key: String, json: String) {
        driver.exec("INSERT OR REPLACE INTO location (key, json) VALUES (?, ?)", key, json)
        notifyQueries(2) { queries }
    }

    /**
     * Deleting a key that is not stored changes nothing but still notifies the listeners.
     */
    fun delete(key: String) {
        driver.exec("DELETE FROM location WHERE key = ?", key)
        notifyQueries(3) { queries }
    }
}

class LandscapeQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    internal val queries = mutableListOf<Query<*>>()

    fun all(): Query<LandscapeRecord> = BoundQuery(driver, queries, "SELECT * FROM landscape", emptyList()) {
        // Columns are read by schema position. Only 5 (timestamp), 6 and 7 (orientation JSON) and
        // 12 to 14 (server info, views and custom JSON) go without !!, since only those may be
        // null.
        LandscapeRecord(
            it.getString(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!, it.getLong(5),
            it.getString(6), it.getString(7), it.getLong(8)!!, it.getLong(9)!!, it.getLong(10)!!, it.getLong(11)!!,
            it.getString(12), it.getString(13), it.getString(14), it.getLong(15)!!, it.getLong(16)!!, it.getLong(17)!!,
        )
    }

    fun insert(
        id: String, newFlag: Long, notified: Long, likeStatus: Long, redownloadPending: Long, timestamp: Long?,
        orientation1Json: String?, orientation2Json: String?, filesExpirationGmt: Long, trialDaysCounter: Long,
        reserved: Long, trialTimestamp: Long, serverInfoJson: String?, viewsJson: String?, customJson: String?,
        rewardedTrial: Long, openCounter: Long, serverVersionCheckTimestamp: Long,
    ) {
        // The 18 placeholders fill the columns in table order without names, so the arguments must
        // stay in schema order. A null timestamp binds as NULL.
        driver.exec(
            "INSERT OR REPLACE INTO landscape VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, newFlag, notified, likeStatus, redownloadPending, timestamp, orientation1Json, orientation2Json,
            filesExpirationGmt, trialDaysCounter, reserved, trialTimestamp, serverInfoJson, viewsJson, customJson,
            rewardedTrial, openCounter, serverVersionCheckTimestamp,
        )
        notifyQueries(4) { queries }
    }

    fun delete(id: String) {
        driver.exec("DELETE FROM landscape WHERE id = ?", id)
        notifyQueries(5) { queries }
    }
}

class AppdataFileQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    internal val queries = mutableListOf<Query<*>>()

    fun selectAll(): Query<AppdataFileEntity> =
        BoundQuery(driver, queries, "SELECT path, expirationGmt FROM appdataFile", emptyList()) { AppdataFileEntity(it.getString(0)!!, it.getString(1)!!) }

    fun insert(path: String, expirationGmt: String) {
        driver.exec("INSERT OR REPLACE INTO appdataFile (path, expirationGmt) VALUES (?, ?)", path, expirationGmt)
        notifyQueries(6) { queries }
    }

    fun delete(path: String) {
        driver.exec("DELETE FROM appdataFile WHERE path = ?", path)
        notifyQueries(7) { queries }
    }
}

class ShowcaseQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    internal val queries = mutableListOf<Query<*>>()

    fun selectAll(): Query<ShowcaseEntity> = BoundQuery(driver, queries, "SELECT * FROM showcase", emptyList()) {
        // SELECT * follows schema order: id, timestamp as text, groupCount, version,
        // versionCheckTimestamp, then serverJson, the only nullable column.
        ShowcaseEntity(it.getLong(0)!!, it.getString(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!, it.getString(5))
    }

    fun insert(id: Long, timestamp: String, groupCount: Long, version: Long, versionCheckTimestamp: Long, serverJson: String?) {
        driver.exec("INSERT OR REPLACE INTO showcase VALUES (?, ?, ?, ?, ?, ?)", id, timestamp, groupCount, version, versionCheckTimestamp, serverJson)
        notifyQueries(8) { queries }
    }

    fun deleteAll() {
        // Clears every showcase row; group rows are removed only by GroupQueries.deleteAll.
        driver.exec("DELETE FROM showcase")
        notifyQueries(9) { queries }
    }
}

class GroupQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    internal val queries = mutableListOf<Query<*>>()

    fun selectAll(): Query<GroupEntity> = BoundQuery(driver, queries, "SELECT * FROM \"group\"", emptyList()) {
        GroupEntity(it.getLong(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getString(3)!!, it.getString(4)!!)
    }

    fun insert(groupId: Long, showcaseId: Long, serverJson: String, localJson: String) {
        // No id is given, so every call adds a new row; inserting the same values twice stores two
        // rows.
        driver.exec("INSERT INTO \"group\" (groupId, showcaseId, serverJson, localJson) VALUES (?, ?, ?, ?)", groupId, showcaseId, serverJson, localJson)
        notifyQueries(10) { queries }
    }

    fun deleteAll() {
        driver.exec("DELETE FROM \"group\"")
        notifyQueries(11) { queries }
    }
}
