/*
 * Gives typed access to three SQLite-style tables (Breadcrumb, CachedRoute, SearchHistory) through
 * SQLDelight's driver. Read methods return a lazy Query that maps each cursor row through a
 * caller-supplied lambda, and a mapper-free overload builds the matching row class. Write methods
 * run a statement on the driver and then call notifyQueries with the affected table name, which
 * makes listeners registered for that table re-run their queries. Queries that take parameters use
 * private inner Query subclasses that keep the bound values and register listeners with the driver
 * under one table name.
 */
package com.sylerio.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver, transaction support and the notifyQueries
 * call that each write method uses to announce changed tables.
 */
public class SyleRioQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Watches the Breadcrumb table, so live observers re-query after insertBreadcrumb or clearAll.
   * Rows come back oldest first. Columns are read by position 0 to 6 in SELECT order, and each !!
   * throws if that column is NULL.
   */
  public fun <T : Any> getAllBreadcrumbs(mapper: (
    id: Long,
    latitude: Double,
    longitude: Double,
    speed: Double,
    bearing: Double,
    altitude: Double,
    timestamp: Long,
  ) -> T): Query<T> = Query(1_978_593_691, arrayOf("Breadcrumb"), driver, "SyleRio.sq",
      "getAllBreadcrumbs",
      "SELECT Breadcrumb.id, Breadcrumb.latitude, Breadcrumb.longitude, Breadcrumb.speed, Breadcrumb.bearing, Breadcrumb.altitude, Breadcrumb.timestamp FROM Breadcrumb ORDER BY timestamp ASC")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Same query as above, with each row mapped straight into a Breadcrumb in column order.
   */
  public fun getAllBreadcrumbs(): Query<Breadcrumb> = getAllBreadcrumbs { id, latitude, longitude,
      speed, bearing, altitude, timestamp ->
    Breadcrumb(
      id,
      latitude,
      longitude,
      speed,
      bearing,
      altitude,
      timestamp
    )
  }

  /**
   * The match is approximate: each coordinate must lie within 0.0001 of the stored value, and
   * profile must match exactly. For example, a stored origin_lat of 48.85660 matches a query of
   * 48.85665 (difference 0.00005) but not 48.85680 (difference 0.00020). Cursor positions follow
   * the SELECT column order in FindExactRouteQuery.
   */
  public fun <T : Any> findExactRoute(
    origin_lat: Double,
    origin_lon: Double,
    dest_lat: Double,
    dest_lon: Double,
    profile: String,
    mapper: (
      id: Long,
      origin_lat: Double,
      origin_lon: Double,
      dest_lat: Double,
      dest_lon: Double,
      profile: String,
      label: String,
      route_json: String,
      cached_at: Long,
    ) -> T,
  ): Query<T> = FindExactRouteQuery(origin_lat, origin_lon, dest_lat, dest_lon, profile) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Convenience overload that yields at most one CachedRoute, the newest match, because of LIMIT
   * 1.
   */
  public fun findExactRoute(
    origin_lat: Double,
    origin_lon: Double,
    dest_lat: Double,
    dest_lon: Double,
    profile: String,
  ): Query<CachedRoute> = findExactRoute(origin_lat, origin_lon, dest_lat, dest_lon, profile) {
      // The trailing underscores keep the lambda parameters from shadowing this function's own
      // parameters of the same names.
      id, origin_lat_, origin_lon_, dest_lat_, dest_lon_, profile_, label, route_json, cached_at ->
    CachedRoute(
      id,
      origin_lat_,
      origin_lon_,
      dest_lat_,
      dest_lon_,
      profile_,
      label,
      route_json,
      cached_at
    )
  }

  /**
   * Lists every cached route, newest cached_at first, and re-runs for listeners whenever
   * CachedRoute is notified.
   */
  public fun <T : Any> getAllCachedRoutes(mapper: (
    id: Long,
    origin_lat: Double,
    origin_lon: Double,
    dest_lat: Double,
    dest_lon: Double,
    profile: String,
    label: String,
    route_json: String,
    cached_at: Long,
  ) -> T): Query<T> = Query(-140_977_247, arrayOf("CachedRoute"), driver, "SyleRio.sq",
      "getAllCachedRoutes",
      "SELECT CachedRoute.id, CachedRoute.origin_lat, CachedRoute.origin_lon, CachedRoute.dest_lat, CachedRoute.dest_lon, CachedRoute.profile, CachedRoute.label, CachedRoute.route_json, CachedRoute.cached_at FROM CachedRoute ORDER BY cached_at DESC")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun getAllCachedRoutes(): Query<CachedRoute> = getAllCachedRoutes { id, origin_lat,
      origin_lon, dest_lat, dest_lon, profile, label, route_json, cached_at ->
    CachedRoute(
      id,
      origin_lat,
      origin_lon,
      dest_lat,
      dest_lon,
      profile,
      label,
      route_json,
      cached_at
    )
  }

  /**
   * place_id is read without !! because it is the only nullable column here. The other five throw
   * if NULL.
   */
  public fun <T : Any> getSearchHistory(limit: Long, mapper: (
    id: Long,
    label: String,
    latitude: Double,
    longitude: Double,
    timestamp: Long,
    place_id: String?,
  ) -> T): Query<T> = GetSearchHistoryQuery(limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * Passing limit 0 gives an empty result, because the value is bound straight into LIMIT.
   */
  public fun getSearchHistory(limit: Long): Query<SearchHistory> = getSearchHistory(limit) { id,
      label, latitude, longitude, timestamp, place_id ->
    SearchHistory(
      id,
      label,
      latitude,
      longitude,
      timestamp,
      place_id
    )
  }

  /**
   * Appends one breadcrumb row. id is not in the column list, so the database supplies it.
   */
  public fun insertBreadcrumb(
    latitude: Double,
    longitude: Double,
    speed: Double,
    bearing: Double,
    altitude: Double,
    timestamp: Long,
  ) {
    // The final argument 6 is the placeholder count. It must equal both the number of ? markers
    // and the binds below.
    driver.execute(-1_626_122_074,
        """
    |INSERT INTO Breadcrumb(latitude, longitude, speed, bearing, altitude, timestamp)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          // Bind indexes start at 0 and follow the order of the VALUES placeholders, not the order
          // of the function parameters.
          bindDouble(0, latitude)
          bindDouble(1, longitude)
          bindDouble(2, speed)
          bindDouble(3, bearing)
          bindDouble(4, altitude)
          bindLong(5, timestamp)
        }
    // Notification comes after the write, so re-queried listeners see the new row.
    notifyQueries(-1_626_122_074) { emit -> emit("Breadcrumb") }
  }

  /**
   * Removes only Breadcrumb rows. CachedRoute and SearchHistory are left as they are.
   */
  public fun clearAll() {
    driver.execute(-1_761_340_642, """DELETE FROM Breadcrumb""", 0)
    notifyQueries(-1_761_340_642) { emit -> emit("Breadcrumb") }
  }

  /**
   * The SQL is a plain INSERT with no conflict clause, so repeated calls for the same trip add
   * more rows. findExactRoute then picks the one with the latest cached_at.
   */
  public fun upsertCachedRoute(
    origin_lat: Double,
    origin_lon: Double,
    dest_lat: Double,
    dest_lon: Double,
    profile: String,
    label: String,
    route_json: String,
    cached_at: Long,
  ) {
    driver.execute(233_502_158,
        """
    |INSERT INTO CachedRoute(origin_lat, origin_lon, dest_lat, dest_lon, profile, label, route_json, cached_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindDouble(0, origin_lat)
          bindDouble(1, origin_lon)
          bindDouble(2, dest_lat)
          bindDouble(3, dest_lon)
          bindString(4, profile)
          bindString(5, label)
          bindString(6, route_json)
          bindLong(7, cached_at)
        }
    notifyQueries(233_502_158) { emit -> emit("CachedRoute") }
  }

  /**
   * An id with no matching row deletes nothing, but CachedRoute listeners are still notified.
   */
  public fun deleteById(id: Long) {
    driver.execute(2_093_577_383, """DELETE FROM CachedRoute WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(2_093_577_383) { emit -> emit("CachedRoute") }
  }

  /**
   * Empties CachedRoute only.
   */
  public fun deleteAll() {
    driver.execute(2_145_743_404, """DELETE FROM CachedRoute""", 0)
    notifyQueries(2_145_743_404) { emit -> emit("CachedRoute") }
  }

  /**
   * A null place_id is passed to bindString, which stores a NULL in that column.
   */
  public fun insertSearchHistory(
    label: String,
    latitude: Double,
    longitude: Double,
    timestamp: Long,
    place_id: String?,
  ) {
    driver.execute(-711_665_079,
        """
    |INSERT INTO SearchHistory(label, latitude, longitude, timestamp, place_id)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, label)
          bindDouble(1, latitude)
          bindDouble(2, longitude)
          bindLong(3, timestamp)
          bindString(4, place_id)
        }
    notifyQueries(-711_665_079) { emit -> emit("SearchHistory") }
  }

  /**
   * Deletes from SearchHistory, not CachedRoute, even though its signature matches deleteById.
   */
  public fun deleteSearchHistoryById(id: Long) {
    driver.execute(-2_136_302_327, """DELETE FROM SearchHistory WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-2_136_302_327) { emit -> emit("SearchHistory") }
  }

  /**
   * Empties SearchHistory and triggers re-runs of any live getSearchHistory queries.
   */
  public fun clearSearchHistory() {
    driver.execute(616_205_065, """DELETE FROM SearchHistory""", 0)
    notifyQueries(616_205_065) { emit -> emit("SearchHistory") }
  }

  /**
   * Holds the five search values so that every re-execution triggered by a CachedRoute change
   * binds the same parameters again.
   */
  private inner class FindExactRouteQuery<out T : Any>(
    public val origin_lat: Double,
    public val origin_lon: Double,
    public val dest_lat: Double,
    public val dest_lon: Double,
    public val profile: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that notifies CachedRoute reaches this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CachedRoute", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CachedRoute", listener = listener)
    }

    /**
     * The first four binds line up with the four ABS comparisons, and the fifth with profile.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-854_469_459,
        """
        |SELECT CachedRoute.id, CachedRoute.origin_lat, CachedRoute.origin_lon, CachedRoute.dest_lat, CachedRoute.dest_lon, CachedRoute.profile, CachedRoute.label, CachedRoute.route_json, CachedRoute.cached_at FROM CachedRoute
        |WHERE ABS(origin_lat - ?) < 0.0001
        |  AND ABS(origin_lon - ?) < 0.0001
        |  AND ABS(dest_lat   - ?)   < 0.0001
        |  AND ABS(dest_lon   - ?)   < 0.0001
        |  AND profile = ?
        |ORDER BY cached_at DESC
        |LIMIT 1
        """.trimMargin(), mapper, 5) {
      bindDouble(0, origin_lat)
      bindDouble(1, origin_lon)
      bindDouble(2, dest_lat)
      bindDouble(3, dest_lon)
      bindString(4, profile)
    }

    /**
     * This label identifies the query, for example in logs. It does not affect execution.
     */
    override fun toString(): String = "SyleRio.sq:findExactRoute"
  }

  /**
   * Keeps the row limit so each re-run after a SearchHistory change returns the same number of
   * newest entries.
   */
  private inner class GetSearchHistoryQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SearchHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SearchHistory", listener = listener)
    }

    /**
     * History is ordered by timestamp descending, so the most recent searches come first and LIMIT
     * keeps only the newest ones.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_825_144_032,
        """
        |SELECT SearchHistory.id, SearchHistory.label, SearchHistory.latitude, SearchHistory.longitude, SearchHistory.timestamp, SearchHistory.place_id FROM SearchHistory ORDER BY timestamp DESC LIMIT ?
        """.trimMargin(), mapper, 1) {
      // The single placeholder is the LIMIT value, and the count 1 passed above must match it.
      bindLong(0, limit)
    }

    /**
     * Label for this query in the same form as findExactRoute's.
     */
    override fun toString(): String = "SyleRio.sq:getSearchHistory"
  }
}
