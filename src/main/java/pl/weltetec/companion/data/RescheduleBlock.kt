package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Time

// ── RESCHEDULE: store the new due date, log it, push it to Vikunja when the quest has an id there ──
internal suspend fun Repository.rescheduleBlock(
    quest: Quest,
    newDue: Long?,
    entity: QuestEntity,
    reason: String,
    viaServer: Boolean,
    vikunjaId: Long?,
) {
    // a FLEXIBLE quest that gets a due date becomes a DEADLINE
    val newType = if (quest.type == QuestType.FLEXIBLE && newDue != null) QuestType.DEADLINE else quest.type
    // Any snooze is cleared. seenAt is preserved from the stored entity.
    quests.update(QuestEntity.from(quest.copy(type = newType, dueAt = newDue, snoozedUntil = null), entity.seenAt))
    val details = newDue?.let { "nowy termin ${Time.fmt(it)}" } ?: "bez terminu"
    // empty marks a cleared due date; afterDue carries the new one.
    log(quest, Action.RESCHEDULE, "user", reason, details, entity, viaServer = viaServer, afterDue = newDue, empty = newDue == null)
    // Only quests with a Vikunja id push the new due date.
    vikunjaId?.let { pushDue(it, newDue, quest.uid) }
}
