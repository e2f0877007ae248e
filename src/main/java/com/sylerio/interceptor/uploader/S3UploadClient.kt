package com.sylerio.interceptor.uploader

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient

/**
 * Shared Kermit logger for this file; each message is tagged "S3UploadClient".
 */
private val logger = Logger.withTag("S3UploadClient")

/**
 * Upload client bound to the "s3" HTTP client.
 */
class S3UploadClient(private val httpClient: HttpClient)
