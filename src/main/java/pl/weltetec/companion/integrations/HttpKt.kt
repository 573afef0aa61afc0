@file:JvmName("HttpKt")

package pl.weltetec.companion.integrations

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ---- JsonElement helpers ----
fun JsonElement.str(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> this.contentOrNull
    else -> null
}
/**
 * Both 42 and "42" give 42; fractional or out-of-range values give null.
 */
fun JsonElement.int(): Int? = (this as? JsonPrimitive)?.intOrNull ?: (this as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
/**
 * Only exact lowercase "true" or "false" parse, so "1" or "True" give null.
 */
fun JsonElement.bool(): Boolean? = (this as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
fun JsonElement.obj(): JsonObject? = this as? JsonObject
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
/**
 * Missing key, JSON null, object or array all give null.
 */
fun JsonElement.string(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
