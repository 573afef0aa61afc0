/*
 * Enumerates the destinations that an OutboxEntity entry can be queued to send to.
 */
package pl.weltetec.companion.data

enum class OutboxTarget {
    WELTETEC_COMPANION,
    WELTETEC_LUNETA,
    TODOIST,
    LEANTIME,
    VIKUNJA,
    WELTETEC_API,
}
