/*
 * Stores a recurrence rule on a quest, or clears it when rule is null, then logs a REPEAT entry.
 * For a Vikunja-linked quest it also queues the repeat settings, plus any newly assigned due date,
 * to the outbox.
 */
package pl.weltetec.companion.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Recurrence

// Ustawienie lub zdjęcie reguły powtarzania; quest bez terminu dostaje pierwsze
// wystąpienie reguły o 23:59.
internal suspend fun Repository.setRecurrence(
    q: Quest, rule: Recurrence?, now: Long, e: QuestEntity, vikunjaId: Long?,
) {
    // An existing due date is kept. Only an undated quest gets the rule's first occurrence
    // computed from now at 23:59, and with a null rule it stays undated.
    val due = q.dueAt ?: rule?.first(now, 23, 59)
    val type = if (q.type == QuestType.FLEXIBLE && due != null) QuestType.DEADLINE else q.type
    // Reguła zakotwiczona na terminie, gdy termin jest.
    val recurrence = due?.let { rule?.anchoredTo(it)?.rrule() } ?: rule?.rrule()
    quests.update(QuestEntity.from(q.copy(type = type, dueAt = due, recurrence = recurrence), e.seenAt))

    val label = rule?.let { "🔁 ${it.label()}" } ?: "🔁 bez powtarzania"
    log(q, Action.REPEAT, "user", label, entity = e, viaServer = false)

    if (vikunjaId != null) {
        // (0, 0), gdy reguła nie ma formy Vikunji.
        val (after, mode) = rule?.vikunja() ?: (0L to 0)
        enqueue(OutboxTarget.VIKUNJA, "vikunja.repeat", buildJsonObject {
            put("id", vikunjaId); put("after", after); put("mode", mode)
        }, entityUid = q.uid)
        // Termin nadany teraz idzie też do Vikunji.
        if (q.dueAt == null && due != null) pushDue(vikunjaId, due, q.uid)
    }
}
