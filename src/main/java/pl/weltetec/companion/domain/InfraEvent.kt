package pl.weltetec.companion.domain

/**
 * Entry from the infra event log.
 */
data class InfraEvent(
    val at: String?,
    val title: String,
    val text: String?,
)
