/*
 * Implements the database by wrapping the driver in a transacter that carries one query object.
 * The nested Schema creates the three tables at version 1, and its migration step does nothing.
 */
package com.sylerio.persistence.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.sylerio.persistence.SyleRioQueries
import com.sylerio.persistence.db.SyleRioDatabase

internal class SyleRioDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), SyleRioDatabase {
  /**
   * Built once per database instance on the same driver, so queries and transactions go through
   * one driver.
   */
  override val syleRioQueries: SyleRioQueries = SyleRioQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The version the driver compares with the stored one; because migrate runs no statements,
    // databases that already exist keep the tables they were created with.
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The null identifier means the statement is not cached, and 0 is its bound-parameter count.
      driver.execute(null,
          """
          |CREATE TABLE Breadcrumb (
          |    id        INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    latitude  REAL    NOT NULL,
          |    longitude REAL    NOT NULL,
          |    speed     REAL    NOT NULL DEFAULT 0.0,
          |    bearing   REAL    NOT NULL DEFAULT 0.0,
          |    altitude  REAL    NOT NULL DEFAULT 0.0,
          |    timestamp INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE CachedRoute (
          |    id         INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    origin_lat REAL    NOT NULL,
          |    origin_lon REAL    NOT NULL,
          |    dest_lat   REAL    NOT NULL,
          |    dest_lon   REAL    NOT NULL,
          |    profile    TEXT    NOT NULL,
          |    label      TEXT    NOT NULL DEFAULT '',
          |    route_json TEXT    NOT NULL,
          |    cached_at  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // place_id is the only nullable column in the three tables.
      driver.execute(null,
          """
          |CREATE TABLE SearchHistory (
          |    id        INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    label     TEXT    NOT NULL,
          |    latitude  REAL    NOT NULL,
          |    longitude REAL    NOT NULL,
          |    timestamp INTEGER NOT NULL,
          |    place_id  TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns without running statements or calling the callbacks, whatever the two version
    // numbers are.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
