package com.sylerio.platform

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Schedules upload work through WorkManager as a OneTimeWorkRequest.
 *
 * Cancellation is tag-based: [UploadWork] is tagged with "sylerio_upload" and
 * [cancelAll] cancels all work with that tag.
 */
public class BackgroundTaskScheduler(context: PlatformContext) {
    /**
     * Reading androidContext here throws IllegalStateException at construction if the
     * PlatformContext was built without an Android Context.
     */
    private val ctx = context.androidContext

    public fun scheduleUpload(filePath: String) {
        try {
            // "file_path" must match the key UploadWork reads, or the worker fails.
            val inputData = Data.Builder()
                .putString("file_path", filePath)
                .build()

            // The tag must match the one cancelAll uses.
            val workRequest = OneTimeWorkRequestBuilder<UploadWork>()
                .setInputData(inputData)
                .addTag("sylerio_upload")
                .build()

            WorkManager.getInstance(ctx).enqueue(workRequest)
            logger.d { "Upload scheduled for: $filePath" }
        } catch (e: Exception) {
            logger.e(e) { "Failed to schedule upload" }
        }
    }

    public fun cancelAll() {
        try {
            WorkManager.getInstance(ctx).cancelAllWorkByTag("sylerio_upload")
            logger.d { "All uploads cancelled" }
        } catch (e: Exception) {
            logger.e(e) { "Failed to cancel uploads" }
        }
    }
}
