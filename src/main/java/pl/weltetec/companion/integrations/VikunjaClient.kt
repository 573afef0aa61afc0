package pl.weltetec.companion.integrations

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Lenient Long read: parses integral strings, falling back to truncating a decimal value. */
fun JsonElement.long_(): Long? {
    val p = this as? JsonPrimitive ?: return null
    val s = p.str()
    s?.toLongOrNull()?.let {
        return it
    }
    // Decimals truncate toward zero: "12.9" gives 12, "-1.5" gives -1.
    return s?.toDoubleOrNull()?.toLong()
}
