/*
 * Serializable error payload; missing code or message fields decode as null.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class PlatformApiError(val code: String? = null, val message: String? = null)
