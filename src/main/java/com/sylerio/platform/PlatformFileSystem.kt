/*
 * Wraps java.io file operations on absolute path strings, with the cache directory resolved from
 * the Android context.
 */
package com.sylerio.platform

import java.io.File

public class PlatformFileSystem(context: PlatformContext) {
    private val ctx = context.androidContext

    public fun getCacheDirectory(): String = ctx.cacheDir.absolutePath

    public fun readBytes(path: String): ByteArray = File(path).readBytes()

    public fun writeBytes(path: String, data: ByteArray) {
        val file = File(path)
        // Creates any missing parent directories first so writing to a new nested path does not
        // fail.
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    public fun deleteFile(path: String): Boolean = File(path).delete()

    /**
     * A missing path or non-directory yields an empty list instead of null.
     */
    public fun listFiles(directory: String): List<String> =
        File(directory).listFiles()?.map { it.absolutePath } ?: emptyList()

    public fun fileExists(path: String): Boolean = File(path).exists()

    /**
     * Returns 0 for a missing file, the same as for an empty one.
     */
    public fun fileSizeBytes(path: String): Long = File(path).length()
}
