package com.sylerio.di

import com.sylerio.platform.PlatformContext

/**
 * Android implementation of [getAppPackageName].
 *
 * Reads the application package name from the Android context held by [context].
 */
fun getAppPackageName(context: PlatformContext): String =
    context.androidContext.packageName
