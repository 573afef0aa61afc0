package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState

// ── DONE: mark done, log the decision, grant its XP once, push the completion ──
private suspend fun Repository.doneBlock(
    quest: Quest, now: Long, entity: QuestEntity, actor: String, reason: String
) {
    // Keeps the stored seenAt. The pre-change entity goes to the log before any XP is granted.
    quests.update(quest.copy(state = QuestState.DONE, doneAt = now).let { QuestEntity.from(it, entity.seenAt) })
    // rewardOnce receives the id of this logged decision.
    val did = log(quest, Action.DONE, actor, reason, before = entity)
    rewardOnce(quest, now, did)
    pushCompletion(quest, done = true)
}
