/*
 * Reverses one logged decision: it applies the snapshot to the current row, marks the decision
 * undone, adds a negated counterpart for each of its XP entries and logs UNDO. It then reverses
 * side effects according to the original action, with separate branches for DONE, REPEAT,
 * RESCHEDULE and DELETE; other actions need only the local restore.
 */
package pl.weltetec.companion.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time

// Cofnięcie decyzji: przywraca stan questa, odwraca XP i porządkuje skutki w źródle.
internal suspend fun Repository.undoDecision(
    prev: QuestSnapshot, current: QuestEntity, decisionId: Long, now: Long, actor: String,
    why: String?, d: DecisionEntity,
) {
    val restored = prev.applyTo(current)
    quests.update(restored)
    decisions.markUndone(decisionId)
    // Każdy wpis XP tej decyzji dostaje wpis przeciwny.
    xp.forDecision(decisionId).forEach {
        // Example: a +15 XP entry gets a -15 entry dated now, and the counterpart has decisionId =
        // null.
        xp.insert(XpEntity(at = now, profession = it.profession, xp = -it.xp, reason = "cofnięto: ${it.reason}", decisionId = null))
    }
    val reason = why ?: "cofnięto „${d.action.name}” z ${Time.fmt(d.at)}"
    log(restored.toDomain(), Action.UNDO, actor, reason)
    if (d.action == Action.DONE) {
        // Powtarzalny z Vikunji wraca tam do przywróconego terminu; reszta odznacza zaliczenie.
        val domain = current.toDomain()
        if (repeatable(domain) != null && domain.state != QuestState.DONE) {
            vikunjaIdOf(domain)?.let { id -> if (domain.source == Source.VIKUNJA) pushDue(id, restored.dueAt, domain.uid) }
        } else pushCompletion(domain, done = false)
    }
    // Przywrócona reguła powtarzania idzie z powrotem do Vikunji.
    if (d.action == Action.REPEAT && restored.source == Source.VIKUNJA) {
        restored.externalId?.toLongOrNull()?.let { id ->
            val rule = Recurrence.parse(restored.recurrence)
            val (after, mode) = rule?.vikunja() ?: (0L to 0)
            enqueue(OutboxTarget.VIKUNJA, "vikunja.repeat", buildJsonObject {
                put("id", id); put("after", after); put("mode", mode)
            }, entityUid = restored.uid)
        }
    }
    // Termin zmieniony przez serwer cofa się wpisem w kronice; lokalny idzie do Vikunji.
    if (d.action == Action.RESCHEDULE) {
        val domain = restored.toDomain()
        // Autonomous means a server-side quest whose change went out via the outbox. Its undo is
        // not pushed directly; instead it is logged as a user RESCHEDULE with the restored due
        // date, and only when the user is the one undoing.
        val autonomous = domain.isServer && d.outboxClientId != null
        if (!autonomous) vikunjaIdOf(domain)?.let { pushDue(it, restored.dueAt, restored.uid) }
        else if (actor == "user") {
            log(domain, Action.RESCHEDULE, "user", "cofnięcie zmiany terminu", dueAt = restored.dueAt, clearDue = restored.dueAt == null)
        }
    }
    // Cofnięcie usunięcia wysłanego przez outbox zostaje w kronice jako REOPEN.
    if (d.action == Action.DELETE && d.outboxClientId != null && actor == "user") {
        log(restored.toDomain(), Action.REOPEN, "user", "cofnięcie usunięcia")
    }
}
