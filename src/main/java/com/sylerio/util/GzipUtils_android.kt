package com.sylerio.util

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Android/JVM GZIP compressor.
 *
 * @param input Raw bytes to compress.
 * @return Gzip compressed byte array. Empty input is returned unchanged.
 */
public fun gzipCompress(input: ByteArray): ByteArray {
    // Empty input comes back as the same array, with no gzip header.
    if (input.isEmpty()) return input
    val bos = ByteArrayOutputStream(input.size)
    // Closing the stream writes the gzip trailer before the bytes are read.
    GZIPOutputStream(bos).use { gz -> gz.write(input) }
    return bos.toByteArray()
}
