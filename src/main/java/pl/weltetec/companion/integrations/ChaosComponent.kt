/*
 * Immutable value holding a keyed, labelled count and points total, plus a nullable wayDown
 * string.
 */
package pl.weltetec.companion.integrations

data class ChaosComponent(
    val key: String,
    val label: String,
    val count: Int,
    val points: Int,
    val wayDown: String?,
)
