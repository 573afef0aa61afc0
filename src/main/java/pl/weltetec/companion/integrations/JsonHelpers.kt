/*
 * Null-tolerant readers for kotlinx JsonElement trees return null instead of throwing when an
 * element is missing, JSON null or of the wrong shape. This lets callers chain lookups such as
 * resp["data"]["id"].int().
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ---- JsonElement helpers ----
fun JsonElement?.str(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> this.contentOrNull
    else -> null
}
/**
 * Accepts both numbers and numeric strings; arrays, objects and "abc" give null.
 */
fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull ?: (this as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
/** Lenient Long read: parses integral strings, falling back to truncating a decimal value. */
fun JsonElement?.long(): Long? {
    val p = this as? JsonPrimitive ?: return null
    val s = p.str()
    s?.toLongOrNull()?.let {
        return it
    }
    // For example, "12.9" is not an integral string, so it is parsed as a double and truncated to
    // 12; "-3.7" gives -3.
    return s?.toDoubleOrNull()?.toLong()
}
/**
 * Only content that is exactly true or false converts, quoted or not; "TRUE" and "1" give null.
 */
fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
fun JsonElement?.obj(): JsonObject? = this as? JsonObject
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
fun JsonElement?.string(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

// Function forms of the same helpers: str(x), int(x), bool(x), obj(x), get(x, "k").
@JvmName("strOf") fun str(x: JsonElement?): String? = x.str()
/**
 * JvmName keeps these functions apart from the extension forms, which would otherwise compile to
 * identical static JVM signatures.
 */
@JvmName("intOf") fun int(x: JsonElement?): Int? = x.int()
@JvmName("boolOf") fun bool(x: JsonElement?): Boolean? = x.bool()
@JvmName("objOf") fun obj(x: JsonElement?): JsonObject? = x.obj()
@JvmName("getOf") fun get(x: JsonElement?, key: String): JsonElement? = x[key]
