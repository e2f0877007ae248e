/*
 * Tests the Android-backed platform helpers directly, without starting the SDK: the event buffer,
 * data sanitizer, WorkManager upload scheduling, branding settings, battery and connectivity
 * readers, device info, file access and secure storage. Each helper is built from one
 * PlatformContext wrapping Robolectric's Application. Host state is driven through sticky
 * broadcasts, shadowed network capabilities and test WorkManager instances, so each helper reads
 * values the test controls.
 */
package com.sylerio.platform

import android.content.Intent
import android.graphics.Bitmap
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sylerio.interceptor.collector.DataSanitizer
import com.sylerio.interceptor.models.HttpEventData
import com.sylerio.interceptor.storage.BufferStorage
import com.sylerio.persistence.BrandingManager
import com.sylerio.setNetworkTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * One Application backs every helper in a test.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val platform = PlatformContext(context)

    @Test fun bufferStorageDropsNewEventsWhenFull() = runBlocking {
        // A capacity of 2 makes the third add the first one to overflow.
        val buffer = BufferStorage(maxBufferSize = 2)
        assertTrue(buffer.add(HttpEventData("https://a", "GET")))
        assertTrue(buffer.add(HttpEventData("https://b", "POST")))
        // A full buffer rejects the new event and keeps the older ones, rather than evicting the
        // oldest.
        assertFalse(buffer.add(HttpEventData("https://c", "GET")))
        assertEquals(2, buffer.size())
        // drainAll returns events in insertion order and empties the buffer.
        assertEquals(listOf("https://a", "https://b"), buffer.drainAll().map { it.url })
        assertFalse(buffer.isNotEmpty())
        buffer.add(HttpEventData("https://d", "GET"))
        buffer.clear()
        assertEquals(0, buffer.size())
    }

    @Test fun dataSanitizerRedactsSecrets() {
        assertEquals(
            mapOf("Authorization" to "[REDACTED]", "X-API-KEY" to "[REDACTED]", "Accept" to "json"),
            DataSanitizer.sanitizeHeaders(mapOf("Authorization" to "Bearer t", "X-API-KEY" to "k", "Accept" to "json")),
        )
        assertEquals(
            """{"Password":"[REDACTED]","user":"ann","key":"[REDACTED]","token":42}""",
            DataSanitizer.sanitizeBody("""{"Password" : "hunter2","user":"ann","key":"abc","token":42}"""),
        )
        // A blank body comes back unchanged.
        assertEquals("  ", DataSanitizer.sanitizeBody("  "))
        // Exclusion ignores case, since "Auth" matches, and also catches "oauth"; routing paths
        // are kept.
        assertTrue(DataSanitizer.shouldExcludeUrl("https://x/Auth/init"))
        assertTrue(DataSanitizer.shouldExcludeUrl("https://x/oauth/cb"))
        assertFalse(DataSanitizer.shouldExcludeUrl("https://x/routing/route"))
        // The query string and fragment are both stripped from the URL.
        assertEquals("https://x/search", DataSanitizer.sanitizeUrl("https://x/search?text=home#top"))
    }

    @Test fun scheduledUploadRunsUploadWorkAndCancelAllCancelsIt() {
        val scheduler = BackgroundTaskScheduler(platform)
        // Reads the states of work tagged "sylerio_upload", the tag scheduleUpload gives its work.
        fun states() = WorkManager.getInstance(context).getWorkInfosByTag("sylerio_upload").get().map { it.state }

        // With a SynchronousExecutor the worker runs during enqueue, so the work has already
        // succeeded when states() is read.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        scheduler.scheduleUpload("/data/upload.bin")
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states())

        // With an executor that never runs workers, the upload waits until cancelAll.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(Executor { }).build())
        // The fresh test WorkManager does not hold the earlier succeeded work, so states() has a
        // single entry.
        scheduler.scheduleUpload("/data/upload.bin")
        assertFalse(states().single().isFinished)
        // cancelAll cancels the pending upload before it ever runs.
        scheduler.cancelAll()
        assertEquals(listOf(WorkInfo.State.CANCELLED), states())
    }

    @Test fun brandingKeepsSettingsUntilReset() {
        // BrandingManager state is shared across tests, so it is reset before the defaults are
        // checked.
        BrandingManager.initialize(context)
        BrandingManager.resetToDefaults()
        assertNull(BrandingManager.getBrandText())
        assertEquals(1.0f, BrandingManager.getPoiScale())
        assertFalse(BrandingManager.isAttributionEnabled())
        // The gravity values expected after a reset.
        assertEquals(0x800055, BrandingManager.getAttributionGravity())
        assertEquals(0x800053, BrandingManager.getOverlayGravity())

        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        BrandingManager.setBrandText("Acme Maps")
        BrandingManager.setPoiScale(1.5f)
        BrandingManager.setBrandAssetId("logo-1")
        BrandingManager.setAttributionEnabled(true)
        BrandingManager.setAttributionGravity(0x30)
        BrandingManager.setOverlayGravity(0x50)
        BrandingManager.putIcon("fuel", icon)
        BrandingManager.userPointerBitmap = icon
        // Initializing again keeps the values set above rather than restoring defaults.
        BrandingManager.initialize(context)
        assertEquals(listOf("Acme Maps", 1.5f, "logo-1", true, 0x30, 0x50), listOf(
            BrandingManager.getBrandText(), BrandingManager.getPoiScale(), BrandingManager.getBrandAssetId(),
            BrandingManager.isAttributionEnabled(), BrandingManager.getAttributionGravity(), BrandingManager.getOverlayGravity(),
        ))
        // putIcon stores the Bitmap instance itself, so getIcon hands back that same object.
        assertSame(icon, BrandingManager.getIcon("fuel"))

        // A reset clears the text, the icon map and the pointer bitmap as well as the scalar
        // settings.
        BrandingManager.resetToDefaults()
        assertNull(BrandingManager.getBrandText())
        assertEquals(emptyMap<String, Bitmap>(), BrandingManager.getAllIcons())
        assertNull(BrandingManager.userPointerBitmap)
    }

    @Test fun deviceProvidersReadTheHost() {
        // Every broadcast uses a scale of 50, so a level is turned into a percentage of that
        // scale.
        fun battery(level: Int, status: Int) = context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, status),
        )
        val batteryProvider = BatteryProvider(platform)
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING)
        // Level 45 on scale 50 gives 45 * 100 / 50 = 90 percent.
        assertEquals(90, batteryProvider.getBatteryLevel())
        assertTrue(batteryProvider.isCharging())
        battery(-1, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // A level of -1 comes back as -1; scaling it would have given -2.
        assertEquals(-1, batteryProvider.getBatteryLevel())
        assertFalse(batteryProvider.isCharging())

        val connectivity = ConnectivityProvider(platform)
        // A cellular network with internet access counts as connected but not as Wi-Fi.
        setNetworkTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(connectivity.isWifiAvailable())
        assertTrue(connectivity.isConnected())
        setNetworkTransport(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(connectivity.isWifiAvailable())

        val info = DeviceInfo(platform)
        // The platform name is the fixed "android", and the model comes from Build.MODEL.
        assertEquals(listOf("android", Build.MODEL), listOf(info.platform, info.model))
    }

    @Test fun fileSystemAndSecureStorageKeepData() {
        val files = PlatformFileSystem(platform)
        // The file sits in an uploads subfolder of the cache directory.
        val path = "${files.getCacheDirectory()}/uploads/batch.bin"
        files.writeBytes(path, byteArrayOf(1, 2, 3))
        assertTrue(files.fileExists(path))
        assertEquals(3L, files.fileSizeBytes(path))
        assertEquals(listOf(1, 2, 3), files.readBytes(path).map { it.toInt() })
        // listFiles returns full paths, not bare names.
        assertEquals(listOf(path), files.listFiles(File(path).parent!!))
        assertTrue(files.deleteFile(path))
        // Deleting a missing file returns false instead of throwing.
        assertFalse(files.deleteFile(path))
        // A missing file reports size 0.
        assertEquals(0L, files.fileSizeBytes(path))

        val storage = SecureStorage(platform)
        storage.putString("a", "1")
        storage.putString("b", "2")
        // A second SecureStorage instance reads the value, so values persist beyond the instance
        // that wrote them.
        assertEquals("1", SecureStorage(platform).getString("a"))
        storage.remove("a")
        assertNull(storage.getString("a"))
        storage.clear()
        assertNull(storage.getString("b"))
    }
}
