/*
 * Supplies the two KClass extensions that the interface's companion calls, which keeps the
 * internal implementation class out of public signatures.
 */
@file:JvmName("SyleRioDatabaseImplKt")

package com.sylerio.persistence.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.sylerio.persistence.db.SyleRioDatabase

import kotlin.reflect.KClass

internal val KClass<SyleRioDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = SyleRioDatabaseImpl.Schema

/**
 * Each call builds a new instance.
 */
internal fun KClass<SyleRioDatabase>.newInstance(driver: SqlDriver): SyleRioDatabase =
    SyleRioDatabaseImpl(driver)
