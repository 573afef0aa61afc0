/*
 * Records a quest completion by updating the stored row, logging a DONE entry and passing that
 * entry's id to rewardOnce so the XP is tied to this decision. It then pushes the outcome out to
 * the source.
 */
package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Time

// Zaliczenie questa: powtarzalny z terminem przechodzi na kolejne wystąpienie,
// jednorazowy zostaje zamknięty.
internal suspend fun Repository.completeQuest(
    rule: Recurrence?, q: Quest, now: Long, e: QuestEntity, actor: String, reason: String,
) {
    // Both a rule and a due date are needed, so a recurring quest without a due date closes like a
    // one-off.
    if (rule != null && q.dueAt != null) {
        val next = nextOccurrence(q, rule, now)
        quests.update(QuestEntity.from(next, e.seenAt))
        val decisionId = log(q, Action.DONE, actor, "$reason · 🔁 następny raz ${Time.fmt(next.dueAt!!)}", entity = e)
        rewardOnce(q, now, decisionId)
        pushRecurringDone(q, rule, next.dueAt)
    } else {
        val updated = q.copy(state = QuestState.DONE, doneAt = now)
        quests.update(QuestEntity.from(updated, e.seenAt))
        val decisionId = log(q, Action.DONE, actor, reason, entity = e)
        rewardOnce(q, now, decisionId)
        pushCompletion(q, done = true)
    }
}
