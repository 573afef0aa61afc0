/*
 * Immutable value pairing a quest uid with a nullable proposal id and a replayed flag.
 */
package pl.weltetec.companion.integrations

data class CreatedPhoneQuest(val questUid: String, val proposalId: Long?, val replayed: Boolean)
