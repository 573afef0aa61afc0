/*
 * Applies a new due date, or removes it, by rewriting the row with any deferral cleared and
 * logging RESCHEDULE. The change is queued to Vikunja only when an id is given.
 */
package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Time

// Zmiana terminu: elastyczny z terminem staje się terminowym, odłożenie znika;
// zapis, kronika i push terminu do Vikunji.
internal suspend fun Repository.rescheduleQuest(
    q: Quest, newDue: Long?, e: QuestEntity, reason: String, viaServer: Boolean, vikunjaId: Long?,
) {
    // Example: a FLEXIBLE quest given a due date becomes DEADLINE, while clearing the date leaves
    // the type unchanged.
    val type = if (q.type == QuestType.FLEXIBLE && newDue != null) QuestType.DEADLINE else q.type
    quests.update(QuestEntity.from(q.copy(type = type, dueAt = newDue, deferredUntil = null), e.seenAt))
    val detail = newDue?.let { "nowy termin ${Time.fmt(it)}" } ?: "bez terminu"
    log(q, Action.RESCHEDULE, "user", reason, detail, e, viaServer = viaServer, dueAt = newDue, clearDue = newDue == null)
    vikunjaId?.let { pushDue(it, newDue, q.uid) }
}
