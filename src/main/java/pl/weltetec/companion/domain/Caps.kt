/*
 * Holds boolean flags: swap, defer, drop and complete must be passed, while lock, unlock, cancel
 * and delegate default to false.
 */
package pl.weltetec.companion.domain

data class Caps(
    val swap: Boolean,
    val defer: Boolean,
    val drop: Boolean,
    val complete: Boolean,
    val lock: Boolean = false, val unlock: Boolean = false, val cancel: Boolean = false,
    val delegate: Boolean = false,
)
