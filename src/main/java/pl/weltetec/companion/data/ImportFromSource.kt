/*
 * Reconciles one source's full listing with the stored quests, matching each item by source plus
 * external id. Each incoming item is either inserted or merged into its existing row, with rules
 * for reopening and completing. Afterwards, open rows that the listing no longer contains are
 * deleted or closed, depending on the source and on the optional confirmed map of closing times.
 * Every completion logs a DONE entry first and hands its id to rewardOnce.
 */
package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Source

// Merge questów ze źródła po external_id. Zaliczone poza telefonem idą do kroniki + XP.
internal suspend fun Repository.importFromSource(
    source: Source, items: List<Quest>, now: Long, actor: String, confirmed: Map<String, Long?>? = null,
) {
    // Collects the external ids present in this batch, and the final sweep treats open rows
    // missing from it as gone. Items without an external id are skipped and never counted as seen.
    val seen = mutableSetOf<String>()
    // Questy z oczekującymi zmianami w outboxie Vikunji: import nie nadpisuje ich terminu.
    val pendingUids = if (source == Source.VIKUNJA) outbox.pendingVikunjaQuestUids().toSet() else emptySet()
    items.forEach { incoming->
        val ext = incoming.externalId ?: return@forEach
        seen += ext
        val existing = quests.byExternal(source, ext)
        if (existing == null) {
            // Nowy, już zaliczony quest wchodzi tylko z Lunety.
            if (incoming.state == QuestState.DONE && source != Source.LUNETA) return@forEach
            // Any doneAt sent by the source is replaced with the import time.
            val fresh = if (incoming.state == QuestState.DONE) incoming.copy(doneAt = now) else incoming
            quests.insert(QuestEntity.from(fresh, now))
            if (fresh.state == QuestState.DONE) {
                // Re-reads the inserted row so the chronicle entry and the reward use the stored
                // form. It falls back to the in-memory quest if the lookup returns null.
                val saved = quests.byExternal(source, ext)?.toDomain() ?: fresh
                val id = log(saved, Action.DONE, actor, "zaliczone w źródle ($actor)")
                rewardOnce(saved, now, id)
            }
        } else {
            // Luneta cofa zaliczenie tylko gdy od domknięcia minęło ≥30 min.
            val serverReopened = incoming.state == QuestState.OPEN
            // Example: a quest closed at 10:00 and reported open at 10:20 has aged 20 minutes,
            // under 30, so it stays DONE; at 10:30 it reopens. A missing doneAt is treated as 0.
            val reopenedLuneta = source == Source.LUNETA &&
                serverReopened &&
                existing.state == QuestState.DONE &&
                now - (existing.doneAt ?: 0L) >= REOPEN_GRACE_MS
            val vikunjaPending = existing.uid in pendingUids
            // Nowszy termin przy zaliczonym = kolejne wystąpienie powtarzalnego;
            // oczekujące lokalne zmiany w outboxie je wstrzymują.
            val cycleRestart = !vikunjaPending &&
                source != Source.LUNETA && source != Source.CALENDAR &&
                existing.state == QuestState.DONE && serverReopened &&
                incoming.dueAt != null && existing.dueAt != null &&
                incoming.dueAt > existing.dueAt
            val reopen = reopenedLuneta || cycleRestart
            val merged = existing.copy(
                title = incoming.title,
                type = if (existing.type == incoming.type) existing.type else incoming.type,
                realm = incoming.realm,
                externalUrl = incoming.externalUrl,
                estimateMin = incoming.estimateMin ?: existing.estimateMin,
                dueAt = if (vikunjaPending) existing.dueAt else incoming.dueAt,
                endAt = if (vikunjaPending) existing.endAt else incoming.endAt,
                allDay = incoming.allDay,
                priority = incoming.priority,
                deferredUntil = if (cycleRestart) null else existing.deferredUntil,
                // Restart cyklu = nowe życie tej samej karteczki: ślad po dawnym
                // rozpoczęciu znika.
                startedAt = if (cycleRestart) null else existing.startedAt,
                doneAt = when {
                    reopen -> null
                    // doneAt is stamped only on the first move to DONE, and a row that already has
                    // doneAt keeps it.
                    incoming.state == QuestState.DONE && existing.doneAt == null -> now
                    else -> existing.doneAt
                },
                state = when {
                    // This branch and reopen are mutually exclusive, because reopen requires the
                    // incoming state to be OPEN.
                    incoming.state == QuestState.DONE && existing.state != QuestState.DONE -> QuestState.DONE
                    reopen -> QuestState.OPEN
                    else -> existing.state
                },
                note = incoming.note,
                seenAt = now,
                isGrowth = incoming.isGrowth,
                area = incoming.area ?: existing.area,
                // Bez reguły ze źródła zostaje tylko lokalna reguła, której Vikunja nie wyraża.
                recurrence = incoming.recurrence ?: existing.recurrence
                    ?.takeIf { Recurrence.parse(it)?.vikunja() == null },
            )
            if (merged != existing) quests.update(merged)
            if (reopen) {
                val reason = if (cycleRestart) "🔁 następne wystąpienie w źródle ($actor)"
                             else "cofnięte w źródle ($actor)"
                // The REOPEN entry describes the merged row, not the pre-import one.
                log(merged.toDomain(), Action.REOPEN, actor, reason)
            }
            if (incoming.state == QuestState.DONE && existing.state != QuestState.DONE) {
                // The DONE entry is logged against the pre-merge quest. The reward uses the merged
                // quest, which already carries state DONE and its doneAt.
                val id = log(existing.toDomain(), Action.DONE, actor, "zaliczone w źródle ($actor)")
                rewardOnce(merged.toDomain(), now, id)
            }
        }
    }
    // Otwarte questy, których źródło już nie zwraca.
    quests.openFrom(source).filter { it.externalId !in seen }.forEach {
        // Calendar and Luneta rows are deleted whatever confirmed holds. For other sources, when
        // confirmed is non-null and lacks the quest's id, no branch matches and the quest stays
        // open unchanged.
        when {
            source == Source.CALENDAR || source == Source.LUNETA -> quests.delete(it.uid)
            // With no confirmed map, every missing quest is closed at import time and logged, but
            // no reward is granted.
            confirmed == null -> {
                quests.update(it.copy(state = QuestState.DONE, doneAt = now))
                // „Zniknęło" ≠ „zrobiłam": ślad w kronice nazywa to po imieniu.
                log(it.toDomain(), Action.DONE, actor, "zamknięte poza telefonem ($actor)")
            }
            // A key mapped to null and a key mapped to a timestamp are both in confirmed; only the
            // timestamp earns XP.
            it.externalId in confirmed && confirmed[it.externalId] != null -> {
                // Potwierdzone zamknięcie w źródle: XP z datą zamknięcia.
                val doneAt = confirmed[it.externalId]!!
                quests.update(it.copy(state = QuestState.DONE, doneAt = doneAt))
                val id = log(it.toDomain(), Action.DONE, actor, "ukończone w źródle ($actor)")
                rewardOnce(it.toDomain(), doneAt, id)
            }
            it.externalId in confirmed -> {
                // Bez daty zamknięcia: ślad w kronice zostaje, XP nie.
                quests.update(it.copy(state = QuestState.DONE, doneAt = now))
                log(it.toDomain(), Action.DONE, actor, "zniknęło ze źródła ($actor, bez XP)")
            }
        }
    }
}
