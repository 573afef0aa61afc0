package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Time

// ── UNDO: restore the snapshot, mark the decision undone, reverse its XP and log the undo ──
private suspend fun Repository.undoBlock(
    prev: QuestSnapshot,
    current: QuestEntity,
    decisionId: Long,
    now: Long,
    actor: String,
    why: String?,
    d: DecisionEntity,
) {
    // Snapshot fields are laid over the current row; restored is what gets stored and logged.
    val restored = prev.applyTo(current)
    quests.update(restored)
    // Each XP entry of the decision is then offset by an appended negative entry, and the
    // originals stay.
    decisions.markUndone(decisionId)
    // reverse every XP entry granted under this decision
    xp.forDecision(decisionId).forEach { e ->
        xp.insert(
            XpEntity(
                at = now,
                profession = e.profession,
                xp = -e.xp,
                reason = "cofnięto: ${e.reason}",
                note = null,
            )
        )
    }
    // An explicit why replaces the default description.
    val detail = why ?: "cofnięto „${d.action.name}” z ${Time.fmt(d.at)}"
    log(restored.toDomain(), Action.UNDO, actor, detail)
    // an undone completion is pushed back as not done
    if (d.action == Action.DONE) pushCompletion(current.toDomain(), done = false)
    // an undone reschedule: server quests log the restored due date, others push it to Vikunja
    if (d.action == Action.RESCHEDULE) {
        val r = restored.toDomain()
        // Server quests whose decision has an outbox client id only log the restored due date, and
        // only when the user undid it.
        if (r.isServer && d.outboxClientId != null) {
            if (actor == "user") log(r, Action.RESCHEDULE, "user", "cofnięcie zmiany terminu", afterDue = restored.dueAt, empty = restored.dueAt == null)
        } else vikunjaIdOf(r)?.let { pushDue(it, restored.dueAt, restored.uid) }
    }
    if (d.action == Action.DELETE) {
        // An undone delete is logged as REOPEN only for outbox decisions undone by the user.
        if (d.outboxClientId != null && actor == "user") log(restored.toDomain(), Action.REOPEN, "user", "cofnięcie usunięcia")
    }
}
