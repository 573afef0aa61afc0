package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Source

// ── import of the items of one source ──
//  · item present → upsert from the source (state only moves forward: open → DONE, never back)
//  · open quest of this source that is no longer present:
//    · CALENDAR / LUNETA → deleted (no XP)
//    · no `confirmed` map → closed as DONE now, no XP
//    · `confirmed` holds its external id → closed at the reported instant with XP,
//      or now without XP when the instant is missing
//    · otherwise left open
suspend fun Repository.importFromBlock(
    items: List<Quest>,
    source: Source,
    now: Long,
    actor: String,
    confirmed: Map<String, Long?>?,
) {
    // External ids seen in this import. The second loop closes only open quests whose id is
    // missing here.
    val incoming = HashSet<String>()
    for (ext in items) {
        // Items without an external id cannot be matched. They are skipped and never protect a
        // local quest from the gone check.
        val id = ext.externalId ?: continue
        incoming.add(id)
        val current = quests.byExternal(source, id)
        if (current == null) {
            // A new item that is already DONE is never inserted, so it earns no XP.
            if (ext.state != QuestState.DONE) quests.insert(QuestEntity.from(ext, now))
            continue
        }
        // Source fields overwrite local ones. estimateMin keeps the local value when the source
        // has none. doneAt is set only once, at the first DONE seen.
        var merged = current.copy(
            title = ext.title,
            type = if (current.type == ext.type) current.type else ext.type,
            realm = ext.realm,
            externalUrl = ext.externalUrl,
            estimateMin = ext.estimateMin ?: current.estimateMin,
            dueAt = ext.dueAt,
            endAt = ext.endAt,
            allDay = ext.allDay,
            priority = ext.priority,
            doneAt = if (ext.state == QuestState.DONE && current.doneAt == null) now else current.doneAt,
            note = ext.note,
            seenAt = now,
        )
        // State only moves forward. A source reporting open never reopens a local DONE.
        if (ext.state == QuestState.DONE && current.state != QuestState.DONE) merged = merged.copy(state = QuestState.DONE)
        if (merged != current) quests.update(merged)
        if (ext.state == QuestState.DONE && current.state != QuestState.DONE) {
            // Logs the pre-merge quest, then grants XP at import time under that decision.
            val did = log(current.toDomain(), Action.DONE, actor, "zaliczone w źródle ($actor)")
            rewardOnce(merged.toDomain(), now, did)
        }
    }

    // open quests of this source that the import no longer contains
    for (gone in quests.openFrom(source)) {
        if (gone.externalId in incoming) continue
        // These are removed outright, with no log entry and no XP.
        if (source == Source.CALENDAR || source == Source.LUNETA) {
            quests.delete(gone.uid)
        } else if (confirmed == null) {
            // Without a confirmed map every missing quest counts as finished now, but earns no XP.
            quests.update(gone.copy(state = QuestState.DONE, doneAt = now))
            log(gone.toDomain(), Action.DONE, actor, "zamknięte poza telefonem ($actor)")
        } else {
            val externalId = gone.externalId
            // A key mapped to null still counts as confirmed. Only ids absent from the map stay
            // open.
            if (externalId != null && confirmed.containsKey(externalId)) {
                val reported = confirmed[externalId]
                if (reported != null) {
                    // Known completion instant → close at that moment + earn its XP.
                    quests.update(gone.copy(state = QuestState.DONE, doneAt = reported))
                    val did = log(gone.toDomain(), Action.DONE, actor, "ukończone w źródle ($actor)")
                    // XP is credited at the reported completion instant, not at import time.
                    rewardOnce(gone.toDomain(), reported, did)
                } else {
                    // Confirmed without an instant → closed now, no XP.
                    quests.update(gone.copy(state = QuestState.DONE, doneAt = now))
                    log(gone.toDomain(), Action.DONE, actor, "zniknęło ze źródła ($actor, bez XP)")
                }
            }
            // else: not confirmed → left open
        }
    }
}
