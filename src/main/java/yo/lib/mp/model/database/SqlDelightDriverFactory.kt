package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

import app.common.AppContext

class SqlDelightDriverFactory() {
    /**
     * Uses the application context held by AppContext, so it must already be set before the first call.
     */
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema, AppContext.context, dbName)
    }
}
