/*
 * Stores string key-value pairs in encrypted shared preferences, falling back to plain private
 * preferences if encryption setup throws. Both the context and the preferences are resolved lazily
 * on first use.
 */
package com.sylerio.platform

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

public open class SecureStorage(context: PlatformContext) {
    /**
     * Being lazy, constructing this with a context-less PlatformContext does not throw until
     * storage is first used.
     */
    private val ctx by lazy { context.androidContext }

    /**
     * Built once on first access, so whichever store is chosen then is used for the object's
     * lifetime.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "sylerio_secure_prefs",
                masterKey,
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // The fallback is a separate file, so values already written to the encrypted store
            // are not visible through it.
            secureStorageLogger.e(e) { "EncryptedSharedPreferences unavailable — falling back to plain prefs" }
            ctx.getSharedPreferences("sylerio_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public open fun getString(key: String): String? = prefs.getString(key, null)

    public open fun putString(key: String, value: String) {
        // The apply call commits in memory immediately and writes to disk asynchronously.
        prefs.edit().putString(key, value).apply()
    }

    public open fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    public open fun clear() {
        prefs.edit().clear().apply()
    }
}
