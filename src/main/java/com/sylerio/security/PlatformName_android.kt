package com.sylerio.security

/**
 * The value for Android is the lowercase literal "android".
 */
actual fun getPlatformName(): String = "android"
