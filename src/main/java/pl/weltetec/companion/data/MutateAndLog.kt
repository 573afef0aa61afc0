/*
 * Applies one quest transformation, stores the result keeping the entity's seenAt, and returns the
 * log's result.
 */
package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest

// ── generic single-step, logged mutation ──
internal suspend fun Repository.mutateAndLog(
    entity: QuestEntity,
    f: (Quest, Long) -> Quest,
    now: Long,
    action: Action,
    actor: String,
    reason: String,
): Long {
    val q = entity.toDomain()
    quests.update(QuestEntity.from(f(q, now), entity.seenAt))
    // The log receives the quest and entity from before f, so it records the pre-change state.
    return log(q, action, actor, reason, entity = entity)
}
