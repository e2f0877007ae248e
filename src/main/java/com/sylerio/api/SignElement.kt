package com.sylerio.api

import kotlinx.serialization.Serializable

/**
 * A sign element; [text] is the label it carries.
 */
@Serializable
data class SignElement(val text: String)
