/*
 * Reports the platform identifier as the fixed string "android".
 */
package com.sylerio.security

fun getPlatformName(): String = "android"
