package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * The geocoder's parse of the query text. Nothing reads its parts, so they are left to
 * ignoreUnknownKeys.
 */
@Serializable
class ParsedText
