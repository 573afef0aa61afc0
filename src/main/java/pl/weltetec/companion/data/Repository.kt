package pl.weltetec.companion.data

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.QuickAdd
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.WorkEntry
import pl.weltetec.companion.domain.WorkMonth
import pl.weltetec.companion.domain.life.Attachments

/** Okno łaski (30 min) na ponowne otwarcie zadania. */
internal const val REOPEN_GRACE_MS = 30L * Rules.MIN

/** Done quests stay relevant (shown, counted) for 30 days. */
private const val RELEVANT_MS = 30L * Rules.DAY

private const val GONE = "Nie ma już tego zadania."

private val json = Json { ignoreUnknownKeys = true }

/**
 * The one door to local data. Each user action rewrites the quest, logs a decision carrying an
 * undo snapshot, and queues in the outbox what the quest's source has to learn. Actions return
 * an error text, or null on success.
 */
class Repository(
    db: AppDatabase,
    private val vikunjaUrl: () -> String,
    private val fetchMonth: suspend (YearMonth) -> WorkMonth? = noWorkMonth,
    private val clock: () -> Long = nowMillis,
) {
    /** Where a new quest is also created. */
    enum class AddTarget { NONE, VIKUNJA, TODOIST }

    internal val quests = db.quests()
    internal val decisions = db.decisions()
    internal val xp = db.xp()
    internal val outbox = db.outbox()
    private val misc = db.misc()
    private val life = db.life()
    private val notes = db.notes()

    // ---------------- odczyt ----------------

    fun observeQuests(): Flow<List<Quest>> =
        quests.observeRelevant(clock() - RELEVANT_MS).map { l -> l.map { it.toDomain() } }

    fun observeDecisions(): Flow<List<DecisionEntity>> = decisions.observeRecent()

    /** XP summed per profession; undo entries are negative. */
    fun observeXp(): Flow<Map<Profession, Int>> =
        xp.observeAll().map { l -> l.groupBy { it.profession }.mapValues { (_, v) -> v.sumOf { it.xp } } }

    fun observeAnswered(): Flow<Set<String>> = misc.observeAnsweredKeys().map { it.toSet() }

    fun observeOutboxCount(): Flow<Int> = outbox.observeCount()

    fun observeUsage(day: String): Flow<List<UsageEntity>> = misc.observeUsage(day)

    /** Open and active quests, plus those done in the last 30 days. */
    suspend fun relevant(): List<Quest> = quests.relevant(clock() - RELEVANT_MS).map { it.toDomain() }

    suspend fun get(uid: String): Quest? = quests.byUid(uid)?.toDomain()

    suspend fun decisionsSince(since: Long): List<DecisionEntity> = decisions.since(since)

    suspend fun answeredKeys(): Set<String> = misc.answeredKeys().toSet()

    suspend fun answeredSince(since: Long): Int = misc.answeredSince(since)

    suspend fun notifiedSince(since: Long): Set<String> = misc.notifiedSince(since).toSet()

    suspend fun markNotified(key: String) = misc.markNotified(NotifiedEntity(key, clock()))

    suspend fun saveUsage(rows: List<UsageEntity>) = misc.upsertUsage(rows)

    /** uid → today's swaps away from that quest (undone ones do not count). */
    suspend fun swapsToday(): Map<String, Int> =
        SwapsTodayGrouping(decisions.since(Time.startOfDay(clock()))
            .filter { it.action == Action.SWAP && !it.undone && it.questUid != null }).eachCount()

    // ---------------- akcje ----------------

    /**
     * One line → a local quest, also queued to [target]. With [delegateToPartner] the line goes
     * only to the server as an item for the partner.
     */
    suspend fun quickAdd(line: String, target: AddTarget, delegateToPartner: Boolean = false): String? {
        if (line.isBlank()) return "Pusta linia — nic nie dodano."
        val now = clock()
        val p = QuickAdd.parse(line, now)
        if (delegateToPartner) {
            queueDelegatedItem(p, p.category?.let { Category.projectName(it, "") })
            return null
        }
        val q = Quest(
            uid = UUID.randomUUID().toString(), title = p.title, type = p.type, realm = p.realm,
            estimateMin = p.estimateMin, dueAt = p.dueAt, priority = p.priority, createdAt = now,
            isGrowth = p.category == Category.GROWTH, recurrence = p.recurrence?.rrule(),
            area = p.category?.key,
        )
        add(q, target, "szybkie dodanie", p.category, p.recurrence)
        return null
    }

    /** Item for the partner, created on the server (WELTETEC_API `items.create`). */
    suspend fun queueDelegatedItem(p: QuickAdd.Parsed, projectName: String?) {
        enqueue(OutboxTarget.WELTETEC_API, "items.create", buildJsonObject {
            put("text", p.title)
            p.dueAt?.let { put("dueAt", iso(it)) }
            projectName?.let { put("project", it) }
            p.estimateMin?.let { put("estimateMin", it) }
            put("priority", p.priority)
        })
    }

    suspend fun start(uid: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        mutateAndLog(e, { q, now -> q.copy(state = QuestState.ACTIVE, startedAt = now) }, clock(), Action.START, "user", "start")
        return null
    }

    /** [source] says where the completion came from; it is the decision's reason. */
    suspend fun done(uid: String, source: String = "w aplikacji"): String? {
        val e = quests.byUid(uid) ?: return GONE
        val q = e.toDomain()
        if (q.state == QuestState.DONE) return "Już zrobione."
        completeQuest(repeatable(q), q, clock(), e, "user", source)
        return null
    }

    /** [fromUid] goes back to open, [toUid] starts instead. */
    suspend fun swap(fromUid: String, toUid: String, reason: String): String? {
        val from = quests.byUid(fromUid) ?: return GONE
        val to = quests.byUid(toUid) ?: return GONE
        val now = clock()
        mutateAndLog(from, { q, _ -> if (q.state == QuestState.ACTIVE) q.copy(state = QuestState.OPEN, startedAt = null) else q },
            now, Action.SWAP, "user", reason)
        mutateAndLog(to, { q, t -> q.copy(state = QuestState.ACTIVE, startedAt = t) },
            now, Action.START, "user", "zamiast „${from.title}”")
        return null
    }

    suspend fun defer(uid: String, until: Long, reason: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        mutateAndLog(e, { q, _ ->
            q.copy(deferredUntil = until, state = if (q.state == QuestState.ACTIVE) QuestState.OPEN else q.state)
        }, clock(), Action.DEFER, "user", reason)
        return null
    }

    /** Dropping on purpose earns CLARITY XP, up to the daily cap. */
    suspend fun drop(uid: String, reason: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        val now = clock()
        val dropsToday = decisions.since(Time.startOfDay(now)).count { it.action == Action.DROP && !it.undone }
        val id = mutateAndLog(e, { q, _ -> q.copy(state = QuestState.DROPPED) }, now, Action.DROP, "user", reason)
        Progression.forDrop(e.toDomain(), dropsToday)?.let {
            xp.insert(XpEntity(at = now, profession = it.profession, xp = it.xp, reason = it.reason, decisionId = id))
        }
        return null
    }

    /** A dated quest becomes a FIXED term. */
    suspend fun lockTerm(uid: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        mutateAndLog(e, { q, _ -> q.copy(type = QuestType.FIXED) }, clock(), Action.LOCK, "user", "termin zablokowany")
        return null
    }

    /** A FIXED term becomes an ordinary deadline. */
    suspend fun unlockTerm(uid: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        mutateAndLog(e, { q, _ -> q.copy(type = QuestType.DEADLINE) }, clock(), Action.UNLOCK, "user", "termin odblokowany")
        return null
    }

    /** Cancelling a fixed term is honest: one CLARITY point. */
    suspend fun cancelTerm(uid: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        val now = clock()
        val id = mutateAndLog(e, { q, _ -> q.copy(state = QuestState.CANCELLED) }, now, Action.CANCEL, "user", "termin odwołany")
        xp.insert(XpEntity(at = now, profession = Profession.CLARITY, xp = 1, reason = "uczciwość: odwołano „${e.title}”", decisionId = id))
        return null
    }

    /**
     * New due date (null = none). Own quests change locally; server quests when the server allows
     * it ([capsOk]); a Vikunja task (or its mirror) when there is a token ([tokenOk]).
     */
    suspend fun reschedule(uid: String, due: Long?, reason: String, tokenOk: Boolean, capsOk: Boolean): String? {
        val e = quests.byUid(uid) ?: return GONE
        val q = e.toDomain()
        val vikunjaId = vikunjaIdOf(q)
        when {
            q.source == Source.MANUAL -> rescheduleQuest(q, due, e, reason, false, null)
            q.isServer && capsOk -> rescheduleQuest(q, due, e, reason, true, null)
            vikunjaId != null && tokenOk -> rescheduleQuest(q, due, e, reason, false, vikunjaId)
            else -> return "Termin zmienisz w źródle."
        }
        return null
    }

    /** Own quests, or server quests when the server allows it; the row stays for undo. */
    suspend fun delete(uid: String, reason: String, capsOk: Boolean): String? {
        val e = quests.byUid(uid) ?: return GONE
        val q = e.toDomain()
        if (q.source != Source.MANUAL && !(q.isServer && capsOk)) return "Usuniesz w źródle."
        mutateAndLog(e, { x, _ -> x.copy(state = QuestState.CANCELLED) }, clock(), Action.DELETE, "user", reason)
        return null
    }

    /** Sets or clears (null) the quest's recurrence rule. */
    suspend fun setRecurrence(uid: String, rule: Recurrence?): String? {
        val e = quests.byUid(uid) ?: return GONE
        val q = e.toDomain()
        setRecurrence(q, rule, clock(), e, vikunjaIdOf(q))
        return null
    }

    /** Proposal to hand a server quest over; it stays here until the partner accepts. */
    suspend fun delegate(uid: String, note: String): String? {
        val e = quests.byUid(uid) ?: return GONE
        val q = e.toDomain()
        if (!q.isServer) return "Przekazać można tylko zadanie z serwera."
        log(q, Action.DELEGATE, "user", note)
        return null
    }

    suspend fun undo(decisionId: Long): String? = undo(decisionId, "user", null)

    private suspend fun undo(decisionId: Long, actor: String, why: String?): String? {
        val d = decisions.byId(decisionId) ?: return "Nie ma takiej decyzji."
        if (d.undone) return "Już cofnięte."
        val prev = d.prevJson?.let { json.decodeFromString(QuestSnapshot.serializer(), it) }
            ?: return "Tej decyzji nie da się cofnąć."
        val current = quests.byUid(prev.uid) ?: return GONE
        undoDecision(prev, current, decisionId, clock(), actor, why, d)
        return null
    }

    suspend fun answer(key: String, questUid: String, answer: String) {
        misc.answer(AnswerEntity(key, questUid, answer, clock()))
        quests.byUid(questUid)?.let { log(it.toDomain(), Action.ANSWER, "user", answer) }
    }

    /** A suggestion becomes a quest (queued to [target] like a quick add). */
    suspend fun acceptSuggestion(id: Long, target: AddTarget) {
        val s = life.suggestion(id) ?: return
        val q = Quest(
            uid = UUID.randomUUID().toString(), title = s.title,
            type = if (s.dueAt != null) QuestType.DEADLINE else QuestType.FLEXIBLE,
            dueAt = s.dueAt, allDay = s.dueAt != null && !s.hasTime,
            note = listOfNotNull(s.why, s.secret).joinToString(" · "), createdAt = clock(),
        )
        add(q, target, "z propozycji (${s.source})", null, null)
        life.setSuggestion(id, "accepted", q.uid)
    }

    suspend fun dismissSuggestion(id: Long) = life.setSuggestion(id, "dismissed", null)

    // ---------------- import ----------------

    /** A source's full listing; [confirmed] maps closed external ids to their closing time. */
    suspend fun importFrom(source: Source, items: List<Quest>, actor: String, confirmed: Map<String, Long?>? = null) =
        importFromSource(source, items, clock(), actor, confirmed)

    /**
     * Server quests by uid. Quests with decisions still in the outbox keep their local state; server
     * quests unseen for a week are pruned.
     */
    suspend fun importServer(items: List<Quest>) {
        val now = clock()
        val pending = outbox.pendingQuestUids().toSet()
        for (q in items) {
            val e = quests.byUid(q.uid)
            when {
                e == null -> quests.insert(QuestEntity.from(q.copy(id = 0), now))
                q.uid in pending -> quests.update(e.copy(seenAt = now))
                else -> quests.update(QuestEntity.from(q.copy(id = e.id), now))
            }
        }
        quests.pruneServer(now - 7 * Rules.DAY, pending.toList())
    }

    /** Recurring quests closed outside [done] come back at their next occurrence. */
    suspend fun rollRecurring() {
        val now = clock()
        for (q in relevant()) {
            if (q.state != QuestState.DONE) continue
            val rule = repeatable(q) ?: continue
            val e = quests.byUid(q.uid) ?: continue
            val next = nextOccurrence(q, rule, now)
            quests.update(QuestEntity.from(next, e.seenAt))
            log(q, Action.REOPEN, "system", "🔁 następny raz ${Time.fmt(next.dueAt!!)}", entity = e)
        }
    }

    suspend fun setExternalId(questUid: String, source: Source, externalId: String, url: String) {
        val e = quests.byUid(questUid) ?: return
        quests.update(e.copy(source = source, externalId = externalId, externalUrl = url))
    }

    suspend fun externalIdOf(questUid: String): String? = quests.byUid(questUid)?.externalId

    suspend fun openExternalIds(source: Source): List<String> = quests.openFrom(source).mapNotNull { it.externalId }

    /** The Vikunja task id: of a Vikunja quest, or of any quest linking to a task on [vikunjaUrl]. */
    fun vikunjaIdOf(q: Quest): Long? {
        if (q.source == Source.VIKUNJA) return q.externalId?.toLongOrNull()
        val tasks = vikunjaUrl().trimEnd('/').takeIf { it.isNotBlank() }?.let { "$it/tasks/" } ?: return null
        return q.externalUrl?.takeIf { it.startsWith(tasks) }?.removePrefix(tasks)?.toLongOrNull()
    }

    // ---------------- outbox ----------------

    /** Queues [payload] for [target]; [entityUid] ties the entry to a quest. Returns its clientId. */
    suspend fun enqueue(target: OutboxTarget, kind: String, payload: JsonObject, entityUid: String? = null): String {
        val clientId = UUID.randomUUID().toString()
        outbox.insert(OutboxEntity(clientId = clientId, target = target, kind = kind,
            payloadJson = payload.toString(), createdAt = clock(), questUid = entityUid))
        return clientId
    }

    suspend fun outboxReady(): List<OutboxEntity> = outbox.ready(clock())

    suspend fun outboxDone(id: Long) = outbox.delete(id)

    /** Retryable: again after 1, 2, 4 … min (at most 6 h). Otherwise the entry is dropped. */
    suspend fun outboxFail(e: OutboxEntity, error: String, retry: Boolean) {
        if (!retry) { outbox.delete(e.id); return }
        val wait = (Rules.MIN shl e.attempts.coerceIn(0, 9)).coerceAtMost(6 * Rules.HOUR)
        outbox.fail(e.id, error, clock() + wait)
    }

    /** Refused by the server: the entry goes, and the decision it carried is undone. */
    suspend fun refused(e: OutboxEntity, why: String) = dropEvent(e, "serwer odmówił: $why")

    suspend fun outboxExpired(e: OutboxEntity) = dropEvent(e, "wygasło, nie wysłane")

    private suspend fun dropEvent(e: OutboxEntity, why: String) {
        outbox.delete(e.id)
        decisions.byOutboxClientId(e.clientId).filter { !it.undone }.forEach { undo(it.id, "serwer", why) }
    }

    /** A note (or document, with its scans) for the server inbox. */
    suspend fun queueNote(noteId: Long) {
        val n = notes.note(noteId) ?: return
        val cid = n.clientId ?: return
        val files = notes.files(noteId)
        if (n.docKind != null) {
            enqueue(OutboxTarget.WELTETEC_API, "doc.create", buildJsonObject { put("clientId", cid) })
            for (f in documentFiles(files)) enqueue(OutboxTarget.WELTETEC_API, "doc.file",
                buildJsonObject { put("docClientId", cid); put("fileId", f.id) })
        } else {
            enqueue(OutboxTarget.WELTETEC_API, "inbox.note", buildJsonObject { put("clientId", cid) })
            for (f in files) enqueue(OutboxTarget.WELTETEC_API, "inbox.file",
                buildJsonObject { put("noteClientId", cid); put("fileId", f.id) })
        }
    }

    /** The files that make up a document: scans (images) and PDFs. */
    fun documentFiles(files: List<NoteFileEntity>): List<NoteFileEntity> =
        files.filter { it.kind == Attachments.Kind.IMAGE.name || it.kind == Attachments.Kind.PDF.name }

    // ---------------- dziennik pracy ----------------

    suspend fun logWork(workplaceId: String, date: LocalDate, minutes: Int?, km: Double?, note: String?) {
        enqueue(OutboxTarget.WELTETEC_API, "work.log", buildJsonObject {
            put("clientId", UUID.randomUUID().toString())
            put("workplaceId", workplaceId)
            put("date", date.toString())
            minutes?.let { put("minutes", it) }
            km?.let { put("km", it.toString()) }
            note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        })
    }

    /** Entries still waiting in the outbox. */
    suspend fun pendingWork(): List<WorkEntry> = outbox.byKind("work.log").map {
        val p = json.parseToJsonElement(it.payloadJson).jsonObject
        fun s(k: String) = p[k]?.jsonPrimitive?.content
        WorkEntry(null, s("clientId")!!, s("workplaceId")!!, LocalDate.parse(s("date")),
            p["minutes"]?.jsonPrimitive?.intOrNull, s("km")?.toDoubleOrNull(), s("note"), pending = true)
    }

    /** A pending entry leaves the queue; a stored one is deleted on the server. */
    suspend fun deleteWork(e: WorkEntry) {
        val id = e.id
        if (id == null) {
            outbox.byKind("work.log")
                .filter { json.parseToJsonElement(it.payloadJson).jsonObject["clientId"]?.jsonPrimitive?.content == e.clientId }
                .forEach { outbox.delete(it.id) }
        } else enqueue(OutboxTarget.WELTETEC_API, "work.delete", buildJsonObject { put("id", id) })
    }

    suspend fun workMonth(month: YearMonth): WorkMonth? = fetchMonth(month)

    // ---------------- pomocnicze fragmentów ----------------

    /**
     * Writes the decision; [entity] (the row before the change) is its undo snapshot. A user
     * decision on a server quest also goes to the server as a companion event, whose clientId the
     * decision keeps ([dueAt]/[clearDue] ride along for a new due date).
     */
    internal suspend fun log(
        q: Quest, action: Action, actor: String, reason: String, detail: String? = null,
        entity: QuestEntity? = null, viaServer: Boolean = q.isServer && actor == "user",
        dueAt: Long? = null, clearDue: Boolean = false,
    ): Long {
        val clientId = if (viaServer) enqueue(OutboxTarget.WELTETEC_COMPANION, "decision", buildJsonObject {
            put("questUid", q.uid); put("action", action.name); put("reason", reason)
            detail?.let { put("detail", it) }
            dueAt?.let { put("dueAt", iso(it)) }
            if (clearDue) put("clearDue", true)
        }, q.uid) else null
        return decisions.insert(DecisionEntity(
            at = clock(), questUid = q.uid, questTitle = q.title, action = action, actor = actor,
            reason = reason, detail = detail,
            prevJson = entity?.let { json.encodeToString(QuestSnapshot.serializer(), QuestSnapshot.of(it)) },
            outboxClientId = clientId,
        ))
    }

    /**
     * XP for a completion, under [decisionId]. Once per quest: a quest done again (reopened in its
     * source) earns nothing more; a recurring one earns per occurrence.
     */
    internal suspend fun rewardOnce(q: Quest, at: Long, decisionId: Long) {
        val award = Progression.forDone(q, at) ?: return
        if (repeatable(q) == null && xp.doneXpCount(listOf(q.uid)) > 0) return
        xp.insert(XpEntity(at = at, profession = award.profession, xp = award.xp, reason = award.reason, decisionId = decisionId))
    }

    /** The rule a quest repeats by; it needs a due date to roll on. */
    internal fun repeatable(q: Quest): Recurrence? = q.repeat?.takeIf { q.dueAt != null }

    /** The same quest, open again at its next due time (a FIXED term keeps its length). */
    internal fun nextOccurrence(q: Quest, rule: Recurrence, now: Long): Quest {
        val due = rule.next(q.dueAt!!, now)
        return q.copy(state = QuestState.OPEN, dueAt = due, endAt = q.endAt?.let { it + due - q.dueAt },
            startedAt = null, deferredUntil = null, doneAt = null)
    }

    /** Tells the quest's source it was completed ([done]) or reopened. */
    internal suspend fun pushCompletion(q: Quest, done: Boolean) {
        val id = q.externalId ?: return
        when (q.source) {
            Source.TODOIST -> enqueue(OutboxTarget.TODOIST, if (done) "todoist.close" else "todoist.reopen",
                buildJsonObject { put("id", id) }, q.uid)
            Source.VIKUNJA -> enqueue(OutboxTarget.VIKUNJA, if (done) "vikunja.done" else "vikunja.reopen",
                buildJsonObject { put("id", id) }, q.uid)
            Source.LEANTIME -> if (done) enqueue(OutboxTarget.LEANTIME, "ticket.done", buildJsonObject {
                put("ticketId", id.substringBefore(':')); put("projectId", id.substringAfter(':'))
            }, q.uid)
            Source.LUNETA -> {
                val (game, taskId, periodKey) = id.split('|').takeIf { it.size == 3 } ?: return
                enqueue(OutboxTarget.WELTETEC_LUNETA, "task_check", buildJsonObject {
                    put("game", game); put("taskId", taskId.toInt()); put("periodKey", periodKey); put("done", done)
                }, q.uid)
            }
            else -> {}
        }
    }

    /** A recurring Vikunja task: done there when Vikunja repeats it itself, else its new due date. */
    internal suspend fun pushRecurringDone(q: Quest, rule: Recurrence, nextDue: Long?) {
        val id = vikunjaIdOf(q) ?: return
        if (rule.vikunja() != null) enqueue(OutboxTarget.VIKUNJA, "vikunja.done", buildJsonObject { put("id", id) }, q.uid)
        else pushDue(id, nextDue, q.uid)
    }

    internal suspend fun pushDue(vikunjaId: Long, due: Long?, uid: String) {
        enqueue(OutboxTarget.VIKUNJA, "vikunja.due", buildJsonObject {
            put("id", vikunjaId); due?.let { put("dueAt", iso(it)) }
        }, uid)
    }

    /** Stores a new quest, logs ADD and queues its creation at [target]. */
    private suspend fun add(q: Quest, target: AddTarget, reason: String, category: Category?, rule: Recurrence?) {
        quests.insert(QuestEntity.from(q, q.createdAt))
        log(q, Action.ADD, "user", reason)
        val label = category?.key?.takeIf { it.isNotEmpty() }
        when (target) {
            AddTarget.VIKUNJA -> enqueue(OutboxTarget.VIKUNJA, "vikunja.create", buildJsonObject {
                put("questUid", q.uid); put("title", q.title); put("priority", q.priority)
                label?.let { put("category", it) }
                q.dueAt?.let { put("dueAt", iso(it)) }
                rule?.vikunja()?.let { (after, mode) -> put("repeatAfter", after); put("repeatMode", mode) }
            }, q.uid)
            AddTarget.TODOIST -> enqueue(OutboxTarget.TODOIST, "todoist.create", buildJsonObject {
                put("questUid", q.uid); put("content", q.title); put("priority", q.priority)
                q.dueAt?.let { put("dueDatetime", iso(it)) }
                q.estimateMin?.let { put("durationMin", it) }
                label?.let { put("label", it) }
            }, q.uid)
            AddTarget.NONE -> {}
        }
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
}
