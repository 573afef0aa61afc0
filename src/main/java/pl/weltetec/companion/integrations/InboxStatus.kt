/*
 * Immutable record of a status string for a client's numeric id.
 */
package pl.weltetec.companion.integrations

/**
 * Data class equality compares all four fields, including the nullable questUid.
 */
data class InboxStatus(
    val clientId: String,
    val id: Long,
    val status: String,
    val questUid: String?,
)
