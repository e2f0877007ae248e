/*
 * Captures device and locale identifiers once at construction; later locale changes are not
 * reflected.
 */
package com.sylerio.platform

import android.os.Build
import java.util.Locale

public class DeviceInfo(context: PlatformContext) {
    private val ctx = context.androidContext

    public val model: String = Build.MODEL ?: "unknown"
    public val brand: String = Build.MANUFACTURER ?: "unknown"
    /**
     * Falls back to the numeric SDK level when no release string is present.
     */
    public val osVersion: String = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()
    public val platform: String = "android"
    public val locale: String = Locale.getDefault().toLanguageTag()
}
