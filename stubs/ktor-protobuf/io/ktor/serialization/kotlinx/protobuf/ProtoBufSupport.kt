// Stand-in for io.ktor:ktor-serialization-kotlinx-protobuf, which no registry here serves.
// It holds only the protobuf() registration that SyleRioHttpClient calls and hands the work on to
// ktor-serialization-kotlinx's serialization(contentType, format).
package io.ktor.serialization.kotlinx.protobuf

import io.ktor.http.ContentType
import io.ktor.serialization.Configuration
import io.ktor.serialization.kotlinx.serialization
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.protobuf.ProtoBuf

/** Registers [protobuf] for [contentType] in content negotiation. */
@OptIn(ExperimentalSerializationApi::class)
public fun Configuration.protobuf(
    protobuf: ProtoBuf = ProtoBuf,
    contentType: ContentType = ContentType.Application.ProtoBuf,
) {
    serialization(contentType, protobuf)
}
