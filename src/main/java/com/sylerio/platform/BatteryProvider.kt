/*
 * Reads battery state on demand from the sticky battery-changed broadcast and falls back to -1 or
 * false when no broadcast or extra is available.
 */
package com.sylerio.platform

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

public class BatteryProvider(context: PlatformContext) {
    private val ctx = context.androidContext

    public fun getBatteryLevel(): Int {
        // Registering a null receiver only returns the current sticky intent, so nothing needs
        // unregistering.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Scales the raw level to a whole percentage, so level 45 on scale 50 gives 90; a missing
        // or zero scale yields -1 rather than dividing by zero.
        return if (level >= 0 && scale > 0) (level * 100 / scale) else -1
    }

    public fun isCharging(): Boolean {
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return false
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
               status == BatteryManager.BATTERY_STATUS_FULL
    }
}
