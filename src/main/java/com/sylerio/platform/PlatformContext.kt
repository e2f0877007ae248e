/*
 * Holds an optional Android Context that the other platform classes read when they are built.
 */
package com.sylerio.platform

import android.content.Context

public class PlatformContext public constructor() {
    private var _androidContext: Context? = null

    /**
     * Throws whenever the no-argument constructor was used, so dependent classes fail at
     * construction.
     */
    public val androidContext: Context
        get() = _androidContext
            ?: throw IllegalStateException(
                "PlatformContext was not initialized with an Android Context. " +
                "This is expected only in tests."
            )

    public constructor(context: Context) : this() {
        _androidContext = context
    }
}
