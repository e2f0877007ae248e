package com.sylerio.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager worker enqueued by [BackgroundTaskScheduler].
 *
 * Currently a stub: it logs the file path and returns success.
 */
public class UploadWork(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Missing "file_path" fails the work without a retry.
        val filePath = inputData.getString("file_path")
            ?: return Result.failure()

        // Stub: no upload is performed here yet.
        logger.d { "UploadWork running for: $filePath" }
        // Reports success although nothing is uploaded.
        return Result.success()
    }
}
