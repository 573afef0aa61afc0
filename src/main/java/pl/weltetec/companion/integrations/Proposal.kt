/*
 * Turns one JSON proposal object into a serializable record, fills in defaults for absent text
 * fields and builds the quest uid from the item id; the companion also holds accept, reject and
 * cancel strings.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Proposal(
    val id: Long,
    val questUid: String,
    val title: String,
    val fromName: String,
    val note: String?,
    val status: String,
) {
    /**
     * True only for the exact lowercase "pending"; parse also falls back to it, so a proposal
     * without a status counts as pending.
     */
    val pending get() = status == "pending"

    companion object {
        const val ACCEPT = "accept"
        const val REJECT = "reject"
        const val CANCEL = "cancel"

        // Returns null when the item id or the proposal id is missing.
        fun parse(j: JsonElement): Proposal? {
            val itemId = j["itemId"].long() ?: return null
            val id = j["id"].long() ?: return null
            // The quest uid prefixes the item id with "aq:", so itemId 42 gives "aq:42"; a blank
            // reason becomes a null note.
            return Proposal(
                id = id,
                questUid = "aq:$itemId",
                title = j["itemTitle"].str() ?: "(bez tytułu)",
                fromName = j["fromName"].str() ?: "?",
                note = j["reason"].str()?.takeIf { it.isNotBlank() },
                status = j["status"].str() ?: "pending",
            )
        }
    }
}
