package com.sylerio.interceptor.uploader

import co.touchlab.kermit.Logger

/**
 * Shared Kermit logger for this file; each message is tagged "S3UploadClient".
 */
private val logger = Logger.withTag("S3UploadClient")
