/*
 * Holds the incoming and outgoing proposals as two separate lists.
 */
package pl.weltetec.companion.integrations

data class Proposals(val incoming: List<Proposal>, val outgoing: List<Proposal>)
