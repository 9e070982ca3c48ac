/*
 * Builds the options database once, on first use of db, over an SQLite file named options.db.
 */
package yo.lib.mp.model.database

import options.OptionsDatabase

object MpOptionsDatabaseAccess {
    val db: OptionsDatabase by lazy {
        val driverFactory = SqlDelightDriverFactory()
        OptionsDatabase.create(driverFactory.createDriver(OptionsDatabase.schema, "options.db"))
    }
}
