/*
 * Keeps branding settings in a private SharedPreferences file, and keeps POI icon bitmaps and a
 * user pointer bitmap in memory only, so those are lost when the process ends. initialize must run
 * before any setting is stored: until then prefs is null, so every setter does nothing and every
 * getter returns its fallback default. Writes use apply, which saves to disk in the background.
 * resetToDefaults clears both the stored settings and the in-memory bitmaps.
 */
package com.sylerio.persistence

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.view.Gravity

/**
 * Stores dynamic UI + Branding elements (like POI Icons, User Pointers, Custom Attribution)
 */
object BrandingManager {
    private const val PREFS_NAME = "sylerio_branding_prefs"
    private const val KEY_BRAND_TEXT = "brand_text"
    private const val KEY_POI_SCALE = "poi_scale"
    private const val KEY_BRAND_ASSET_ID = "brand_asset_id"
    private const val KEY_ATTRIBUTION_ENABLED = "attribution_enabled"
    private const val KEY_ATTRIBUTION_GRAVITY = "attribution_gravity"
    private const val KEY_OVERLAY_GRAVITY = "overlay_gravity"

    /**
     * Null until initialize runs, and every call on it is null-safe.
     */
    private var prefs: SharedPreferences? = null

    fun initialize(context: Context) {
        // Keeping the application context means this singleton does not hold on to the Activity or
        // Service that was passed in.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun setBrandText(text: String?) {
        prefs?.edit()?.putString(KEY_BRAND_TEXT, text)?.apply()
    }

    fun getBrandText(): String? {
        return prefs?.getString(KEY_BRAND_TEXT, null)
    }

    fun setPoiScale(scale: Float) {
        prefs?.edit()?.putFloat(KEY_POI_SCALE, scale)?.apply()
    }

    fun getPoiScale(): Float {
        // The elvis operator covers the uninitialized case, so an unset or unavailable value reads
        // as 1.0f.
        return prefs?.getFloat(KEY_POI_SCALE, 1.0f) ?: 1.0f
    }

    fun setBrandAssetId(assetId: String?) {
        prefs?.edit()?.putString(KEY_BRAND_ASSET_ID, assetId)?.apply()
    }

    fun getBrandAssetId(): String? {
        return prefs?.getString(KEY_BRAND_ASSET_ID, null)
    }

    fun setAttributionEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_ATTRIBUTION_ENABLED, enabled)?.apply()
    }

    fun isAttributionEnabled(): Boolean {
        return prefs?.getBoolean(KEY_ATTRIBUTION_ENABLED, false) ?: false
    }

    fun setAttributionGravity(gravity: Int) {
        prefs?.edit()?.putInt(KEY_ATTRIBUTION_GRAVITY, gravity)?.apply()
    }

    /**
     * The default combines the two Gravity flags with a bitwise or, and it is used both when the
     * key is absent and when prefs is null.
     */
    fun getAttributionGravity(): Int {
        // Default to Bottom|End
        return prefs?.getInt(KEY_ATTRIBUTION_GRAVITY, Gravity.BOTTOM or Gravity.END) ?: (Gravity.BOTTOM or Gravity.END)
    }

    fun setOverlayGravity(gravity: Int) {
        prefs?.edit()?.putInt(KEY_OVERLAY_GRAVITY, gravity)?.apply()
    }

    fun getOverlayGravity(): Int {
        // Default to Bottom|Start
        return prefs?.getInt(KEY_OVERLAY_GRAVITY, Gravity.BOTTOM or Gravity.START) ?: (Gravity.BOTTOM or Gravity.START)
    }

    fun resetToDefaults() {
        // clear removes every key, so each getter falls back to its default afterwards.
        prefs?.edit()?.clear()?.apply()
        // The in-memory state is cleared even when prefs was never initialized.
        iconCache.clear()
        userPointerBitmap = null
    }

    // ==========================================
    // POI Icon Cache (In-Memory)
    // ==========================================
    
    private val iconCache = mutableMapOf<String, Bitmap>()

    /**
     * Stores an icon Bitmap mapped to a POI category ID or type.
     */
    fun putIcon(id: String, bitmap: Bitmap) {
        // A later put with the same id replaces the earlier bitmap.
        iconCache[id] = bitmap
    }

    /**
     * Retrieves a custom icon for a POI category ID.
     */
    fun getIcon(id: String): Bitmap? {
        return iconCache[id]
    }

    /**
     * Provides access to all cached Icons.
     */
    fun getAllIcons(): Map<String, Bitmap> {
        // Returns the live backing map, so later putIcon and resetToDefaults calls show through
        // it.
        return iconCache
    }

    // ==========================================
    // User Pointer
    // ==========================================

    /**
     * Store the custom Bitmap to represent the user location/pointer.
     */
    var userPointerBitmap: Bitmap? = null
}
