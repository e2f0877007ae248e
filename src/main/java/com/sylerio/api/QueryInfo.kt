/*
 * Serializable query record whose fields are all nullable and default to null, so decoding accepts
 * inputs where any key is absent.
 */
package com.sylerio.api

import kotlinx.serialization.Serializable

@Serializable
data class QueryInfo(
    val text: String? = null,
    val size: Int? = null,
    val layers: List<String>? = null,
    val sources: List<String>? = null,
    val parsed_text: ParsedText? = null,
)
