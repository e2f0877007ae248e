package com.sylerio.persistence.db

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

object DatabaseFactory {
    fun create(context: Context): SyleRioDatabase {
        // Opening "sylerio.db" runs Schema.create on first use and Schema.migrate when versions
        // differ.
        val driver: SqlDriver = AndroidSqliteDriver(
            schema   = SyleRioDatabase.Schema,
            context  = context,
            name     = "sylerio.db",
        )
        return SyleRioDatabase(driver)
    }
}
