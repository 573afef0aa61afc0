/*
 * Sends the accept or reject decision for a proposal to the server. Only on success is the
 * proposal removed from the cached incoming list and a sync started, and either way the result is
 * announced.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.integrations.Proposal
import pl.weltetec.companion.work.Scheduler
import pl.weltetec.companion.work.ServerCache

/** accept/reject przychodzącej propozycji + usunięcie jej z cache UI. */
internal suspend fun MainViewModel.respondProposal(accept: Boolean, proposal: Proposal) {
    val action = if (accept) "accept" else "reject"
    serverCall { it.respond(proposal.id, action) }.onSuccess {
        ServerCache.storeIncoming(ServerCache.state.value.incoming.filterNot { p -> p.id == proposal.id })
        Scheduler.syncNow(app)
    }
        .also { _messages.emit(if (it.isSuccess) "${if (accept) "✓ Przyjęte: " else "✗ Odrzucone: "}${proposal.title}" else "Nie wysłano decyzji: ${it.exceptionOrNull()?.message}") }
}
