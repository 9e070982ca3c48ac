package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

import common.ContextHolder

class SqlDelightDriverFactory() {
    /**
     * Uses the context held by ContextHolder, so it must already be set before the first call.
     */
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema, ContextHolder.getContext(), dbName)
    }
}
