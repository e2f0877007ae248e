/*
 * Defines the database entry point. Its companion gets the schema and builds instances through
 * extensions on the interface's KClass, so callers never name the internal implementation.
 */
package com.sylerio.persistence.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.sylerio.persistence.SyleRioQueries
import com.sylerio.persistence.db.shared.newInstance
import com.sylerio.persistence.db.shared.schema

interface SyleRioDatabase : Transacter {
  val syleRioQueries: SyleRioQueries

  companion object {
    /**
     * The getter returns the same Schema object on every access.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = SyleRioDatabase::class.schema

    /**
     * Lets callers write SyleRioDatabase(driver), as DatabaseFactory does.
     */
    operator fun invoke(driver: SqlDriver): SyleRioDatabase =
      SyleRioDatabase::class.newInstance(driver)
  }
}
