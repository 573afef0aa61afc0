/*
 * Drives Repository against a fresh in-memory Room database and checks what each call leaves
 * behind: quest rows, the decision log, XP per profession, and outbox entries whose JSON payloads
 * are read back by small helpers. The repository reads the clock through a lambda over the mutable
 * `now`, so a test moves time by adding to it. The retry, grace-period and pruning tests depend on
 * that. Quests are seeded either through repository imports or straight through the DAO, which
 * skips the repository's own bookkeeping.
 */
package pl.weltetec.companion.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.data.Repository.AddTarget
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.WorkEntry

/**
 * Robolectric supplies the Android Application context that Room needs, with the plain Application
 * class as the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryTest {
    /**
     * JUnit 4 makes a new instance for every test method, so each test gets its own empty
     * in-memory database. Main-thread queries are allowed because DAOs are called directly on the
     * runBlocking thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * Epoch milliseconds of 10:00 local time in Time.zone. It is a var so tests can advance the
     * clock.
     */
    private var now = LocalDateTime.of(2026, 3, 10, 10, 0).atZone(Time.zone).toInstant().toEpochMilli()
    /**
     * The clock lambda reads `now` on every call, so the repository sees later changes.
     */
    private val repo = Repository(db, { "https://tasks.example" }, { null }, { now })
    private val h = 3_600_000L

    @After fun close() = db.close()

    /**
     * The defaults give an open, manual DEADLINE quest in the WORK realm, titled "T <uid>" and
     * created at the current clock.
     */
    private fun quest(uid: String, source: Source = Source.MANUAL, ext: String? = null, due: Long? = null,
                      state: QuestState = QuestState.OPEN, type: QuestType = QuestType.DEADLINE) =
        Quest(uid = uid, title = "T $uid", type = type, state = state, source = source, externalId = ext,
            dueAt = due, realm = Realm.WORK, createdAt = now)

    /**
     * Throws if the quest is missing, which fails the test at that point.
     */
    private suspend fun q(uid: String) = repo.get(uid)!!
    /**
     * Asks for entries ready at the largest possible time, so no entry waiting for a later attempt
     * is left out.
     */
    private suspend fun box() = db.outbox().ready(Long.MAX_VALUE)
    private fun payload(e: OutboxEntity) = Json.parseToJsonElement(e.payloadJson).jsonObject
    /**
     * Returns the content of a primitive field in the payload, or null when the key is absent.
     */
    private fun p(e: OutboxEntity, k: String) = payload(e)[k]?.jsonPrimitive?.content
    /**
     * Sums, over all professions, the first value the XP flow emits.
     */
    private suspend fun xpTotal() = repo.observeXp().first().values.sum()
    /**
     * Returns the newest decision of one quest from the whole log, and throws if the quest has
     * none.
     */
    private suspend fun last(uid: String) = db.decisions().since(0).last { it.questUid == uid }
    /**
     * Imports one quest from the VIKUNJA source with the given external id. The empty map passes
     * no confirmed closings.
     */
    private suspend fun vikunja(uid: String, ext: String, due: Long? = null) =
        repo.importFrom(Source.VIKUNJA, listOf(quest(uid, Source.VIKUNJA, ext, due)), "vikunja", emptyMap())

    /**
     * quickAdd returns null on success. The three non-delegated adds each become a local quest,
     * while the delegated one shows up only as an items.create outbox entry. The outbox kinds are
     * exactly the three asserted, so the NONE target queues no create of its own.
     */
    @Test fun quickAddQueuesEachTarget() = runBlocking {
        assertNull(repo.quickAdd("Kup farbę", AddTarget.NONE))
        assertNull(repo.quickAdd("Zadzwoń", AddTarget.VIKUNJA))
        assertNull(repo.quickAdd("Faktura", AddTarget.TODOIST))
        assertNull(repo.quickAdd("Dla Ewy", AddTarget.NONE, delegateToPartner = true))
        val byTitle = repo.relevant().associateBy { it.title }
        assertEquals(setOf("Kup farbę", "Zadzwoń", "Faktura"), byTitle.keys)
        val out = box().associateBy { it.kind }
        assertEquals(setOf("vikunja.create", "todoist.create", "items.create"), out.keys)
        // Create payloads carry the local quest uid alongside the title or content.
        assertEquals(byTitle["Zadzwoń"]!!.uid, p(out.getValue("vikunja.create"), "questUid"))
        assertEquals("Zadzwoń", p(out.getValue("vikunja.create"), "title"))
        assertEquals("Faktura", p(out.getValue("todoist.create"), "content"))
        assertEquals(byTitle["Faktura"]!!.uid, p(out.getValue("todoist.create"), "questUid"))
        assertEquals("Dla Ewy", p(out.getValue("items.create"), "text"))
        // A blank title is refused with a message instead of null.
        assertNotNull(repo.quickAdd(" ", AddTarget.NONE))
    }

    /**
     * Start makes the quest ACTIVE. Done makes it DONE, logs a DONE decision, credits TECH XP and
     * queues vikunja.done, addressed by the source's external id rather than the local uid.
     */
    @Test fun startAndDoneGrantXpOnceAndPushToSource() = runBlocking {
        vikunja("v1", "7", now + h)
        assertNull(repo.start("v1"))
        assertEquals(QuestState.ACTIVE, q("v1").state)
        assertNull(repo.done("v1"))
        assertEquals(QuestState.DONE, q("v1").state)
        assertEquals(Action.DONE, last("v1").action)
        assertEquals(7 + 5, repo.observeXp().first()[Profession.TECH])
        assertEquals("7", p(box().single { it.kind == "vikunja.done" }, "id"))
        // sent; reopened in the source (next cycle) and done again: no second reward
        box().forEach { repo.outboxDone(it.id) }
        // Re-importing with a later due time reopens the quest locally.
        vikunja("v1", "7", now + 25 * h)
        assertEquals(QuestState.OPEN, q("v1").state)
        repo.done("v1")
        // Total XP stays at the first reward. A further done on the DONE quest returns a message
        // instead of null.
        assertEquals(12, xpTotal())
        assertEquals("Już zrobione.", repo.done("v1"))
    }

    /**
     * A DAILY quest inserted straight through the DAO. Done credits XP but leaves it OPEN, with
     * dueAt moved one day: now + 1 h + 24 h = now + 25 h.
     */
    @Test fun recurringDoneRollsToNextOccurrence() = runBlocking {
        db.quests().insert(QuestEntity.from(quest("r", due = now + h).copy(recurrence = Recurrence(Recurrence.Freq.DAILY).rrule()), now))
        repo.done("r")
        assertEquals(QuestState.OPEN, q("r").state)
        assertEquals(now + 25 * h, q("r").dueAt)
        assertEquals(12, xpTotal())
        // closed outside the app: the tick rolls it on
        db.quests().update(db.quests().byUid("r")!!.copy(state = QuestState.DONE, doneAt = now))
        // rollRecurring moves the externally closed quest one more day, to now + 49 h, and reopens
        // it.
        repo.rollRecurring()
        assertEquals(QuestState.OPEN, q("r").state)
        assertEquals(now + 49 * h, q("r").dueAt)
    }

    /**
     * Swapping away from the active a reopens it and activates b. Defer keeps b OPEN with
     * deferredUntil set, and drop marks c DROPPED. Together the three decisions are expected to
     * give 15 CLARITY XP.
     */
    @Test fun swapDeferDrop() = runBlocking {
        for (u in listOf("a", "b", "c")) db.quests().insert(QuestEntity.from(quest(u), now))
        repo.start("a")
        repo.swap("a", "b", "nie teraz")
        assertEquals(QuestState.OPEN, q("a").state)
        assertEquals(QuestState.ACTIVE, q("b").state)
        // Swap counts are keyed by the quest that was swapped away from.
        assertEquals(mapOf("a" to 1), repo.swapsToday())
        repo.defer("b", now + 2 * h, "później")
        assertEquals(now + 2 * h, q("b").deferredUntil)
        assertEquals(QuestState.OPEN, q("b").state)
        repo.drop("c", "nieaktualne")
        assertEquals(QuestState.DROPPED, q("c").state)
        assertEquals(15, repo.observeXp().first()[Profession.CLARITY])
    }

    /**
     * Lock turns the DEADLINE quest FIXED and unlock turns it back. Cancel marks it CANCELLED with
     * 1 CLARITY XP. The log then holds exactly these three actions, in call order.
     */
    @Test fun lockUnlockCancelTerm() = runBlocking {
        db.quests().insert(QuestEntity.from(quest("f", due = now + h), now))
        repo.lockTerm("f")
        assertEquals(QuestType.FIXED, q("f").type)
        repo.unlockTerm("f")
        assertEquals(QuestType.DEADLINE, q("f").type)
        repo.cancelTerm("f")
        assertEquals(QuestState.CANCELLED, q("f").state)
        assertEquals(1, repo.observeXp().first()[Profession.CLARITY])
        assertEquals(listOf(Action.LOCK, Action.UNLOCK, Action.CANCEL), db.decisions().since(0).map { it.action })
    }

    /**
     * For the manual FLEXIBLE quest, reschedule succeeds with both flags false, sets dueAt and
     * changes the type to DEADLINE.
     */
    @Test fun rescheduleAndDeleteFollowTheSource() = runBlocking {
        db.quests().insert(QuestEntity.from(quest("m", type = QuestType.FLEXIBLE), now))
        vikunja("v", "9")
        assertNull(repo.reschedule("m", now + h, "przegląd", false, false))
        assertEquals(now + h, q("m").dueAt)
        assertEquals(QuestType.DEADLINE, q("m").type)
        // The VIKUNJA quest is refused while tokenOk is false. It is accepted when tokenOk is true
        // even with capsOk false, and that queues vikunja.due with external id 9.
        assertNotNull(repo.reschedule("v", now + h, "przegląd", tokenOk = false, capsOk = true))
        assertNull(repo.reschedule("v", now + h, "przegląd", tokenOk = true, capsOk = false))
        assertEquals("9", p(box().single { it.kind == "vikunja.due" }, "id"))
        // Delete with true is refused for the VIKUNJA quest. The manual quest deleted with false
        // disappears from the relevant list.
        assertNotNull(repo.delete("v", "usunięte", true))
        assertNull(repo.delete("m", "usunięte", false))
        assertTrue(repo.relevant().none { it.uid == "m" })
    }

    /**
     * Each decision kind runs on its own fresh quest named after it. Undoing the latest decision
     * must give back a row equal in every field to the one read before.
     */
    @Test fun undoRestoresEachDecisionKind() = runBlocking {
        val acts: List<Pair<String, suspend (String) -> Unit>> = listOf(
            "start" to { u -> repo.start(u) }, "done" to { u -> repo.done(u) },
            "defer" to { u -> repo.defer(u, now + h, "x") }, "drop" to { u -> repo.drop(u, "x") },
            "lock" to { u -> repo.lockTerm(u) }, "cancel" to { u -> repo.cancelTerm(u) },
            "reschedule" to { u -> repo.reschedule(u, null, "x", true, false) },
            "delete" to { u -> repo.delete(u, "x", false) },
            "repeat" to { u -> repo.setRecurrence(u, Recurrence(Recurrence.Freq.DAILY)) },
        )
        for ((name, act) in acts) {
            db.quests().insert(QuestEntity.from(quest(name, due = now + 3 * h), now))
            val before = db.quests().byUid(name)
            act(name)
            assertNull(repo.undo(last(name).id))
            // The name is the failure message, so a failure points at the decision kind whose undo
            // left a difference.
            assertEquals(name, before, db.quests().byUid(name))
        }
        // The done inside the loop credited XP, so zero here means undo took it back.
        assertEquals(0, xpTotal())
        // A second undo of the same decision returns a message.
        assertEquals("Już cofnięte.", repo.undo(db.decisions().since(0).first { it.action == Action.DONE }.id))
        // undoing a Vikunja completion reopens it there
        vikunja("v", "5")
        repo.done("v"); repo.undo(last("v").id)
        // Undoing a VIKUNJA completion queues vikunja.reopen with the external id.
        assertEquals("5", p(box().single { it.kind == "vikunja.reopen" }, "id"))
    }

    /**
     * answer stores the key for answeredKeys, counts it in answeredSince(now) and logs an ANSWER
     * decision on the quest.
     */
    @Test fun answerIsRecorded() = runBlocking {
        db.quests().insert(QuestEntity.from(quest("a"), now))
        repo.answer("deadline:a:1", "a", "porzuć")
        assertEquals(setOf("deadline:a:1"), repo.answeredKeys())
        assertEquals(1, repo.answeredSince(now))
        assertEquals(Action.ANSWER, last("a").action)
    }

    /**
     * delegate is refused for the manual quest and accepted for the server-imported one. The
     * server import and the refusal queue nothing, so the single outbox entry is the DELEGATE
     * decision.
     */
    @Test fun delegateAndServerDecisionsGoAsCompanionEvents() = runBlocking {
        repo.importServer(listOf(quest("aq:1", Source.WELTETEC)))
        db.quests().insert(QuestEntity.from(quest("m"), now))
        assertNotNull(repo.delegate("m", "x"))
        assertNull(repo.delegate("aq:1", "przekazanie z telefonu"))
        val e = box().single()
        assertEquals(OutboxTarget.WELTETEC_COMPANION to "decision", e.target to e.kind)
        assertEquals("DELEGATE", p(e, "action"))
        // The logged decision keeps the outbox client id, which ties it to its queued entry.
        assertEquals(e.clientId, last("aq:1").outboxClientId)
    }

    @Test fun importFromReconcilesASource() = runBlocking {
        val a = quest("td-a", Source.TODOIST, "a"); val b = quest("td-b", Source.TODOIST, "b")
        repo.importFrom(Source.TODOIST, listOf(a, b), "todoist")
        repo.importFrom(Source.TODOIST, listOf(a.copy(title = "nowy")), "todoist")
        assertEquals("nowy", q("td-a").title)
        assertEquals(QuestState.DONE, q("td-b").state)
        assertEquals(0, xpTotal())
        // confirmed closings: with a time → XP; without → closed, no XP; absent → stays open
        val v = listOf(quest("v1", Source.VIKUNJA, "1"), quest("v2", Source.VIKUNJA, "2"), quest("v3", Source.VIKUNJA, "3"))
        repo.importFrom(Source.VIKUNJA, v, "vikunja", emptyMap())
        // Closings come as a map from external id to an optional done time. v3 is in neither the
        // list nor the map.
        repo.importFrom(Source.VIKUNJA, emptyList(), "vikunja", mapOf("1" to now - h, "2" to null))
        assertEquals(listOf(QuestState.DONE, QuestState.DONE, QuestState.OPEN), listOf("v1", "v2", "v3").map { q(it).state })
        assertEquals(now - h, q("v1").doneAt)
        // Only the closing with a time credited XP.
        assertEquals(7, xpTotal())
        // Luneta: done in the source earns XP; reopened only after the 30-minute grace
        val l = quest("lu", Source.LUNETA, "g|1|p")
        // Done on a LUNETA quest queues a WELTETEC_LUNETA entry whose game field is expected to be
        // g.
        repo.importFrom(Source.LUNETA, listOf(l), "luneta")
        repo.done("lu")
        assertEquals("g", p(box().single { it.target == OutboxTarget.WELTETEC_LUNETA }, "game"))
        // Twenty minutes after done, the source still lists the quest as open, yet it stays DONE
        // inside the grace.
        now += 20 * 60_000
        repo.importFrom(Source.LUNETA, listOf(l), "luneta")
        assertEquals(QuestState.DONE, q("lu").state)
        now += 10 * 60_000
        // Thirty minutes after done the grace is over, and the open source copy reopens the quest.
        repo.importFrom(Source.LUNETA, listOf(l), "luneta")
        assertEquals(QuestState.OPEN, q("lu").state)
    }

    /**
     * A re-import keeps the local ACTIVE state of aq:1, whose start is still queued, while taking
     * the new title for aq:2.
     */
    @Test fun importServerKeepsPendingLocalState() = runBlocking {
        repo.importServer(listOf(quest("aq:1", Source.WELTETEC), quest("aq:2", Source.WELTETEC)))
        repo.start("aq:1")
        repo.importServer(listOf(quest("aq:1", Source.WELTETEC), quest("aq:2", Source.WELTETEC).copy(title = "nowy")))
        assertEquals(QuestState.ACTIVE, q("aq:1").state)
        assertEquals("nowy", q("aq:2").title)
        // a week unseen and nothing pending: pruned
        now += 8 * 24 * h
        // After eight days an empty import prunes aq:2 but keeps aq:1, whose start decision is
        // still in the outbox.
        repo.importServer(emptyList())
        assertNull(repo.get("aq:2"))
        assertNotNull(repo.get("aq:1"))
    }

    /**
     * A retryable failure hides the entry until a backoff passes and counts the attempt. A final
     * failure removes it.
     */
    @Test fun outboxRetryRefusalAndExpiry() = runBlocking {
        repo.enqueue(OutboxTarget.VIKUNJA, "vikunja.done", buildJsonObject { })
        val e = repo.outboxReady().single()
        repo.outboxFail(e, "timeout", retry = true)
        // At the same clock the failed entry is not ready.
        assertTrue(repo.outboxReady().isEmpty())
        now += 2 * 60_000
        // Two minutes later it is ready again, with one attempt recorded.
        assertEquals(1, repo.outboxReady().single().attempts)
        repo.outboxFail(repo.outboxReady().single(), "400", retry = false)
        assertEquals(0, repo.observeOutboxCount().first())
        // a refused server decision is undone
        repo.importServer(listOf(quest("aq:1", Source.WELTETEC)))
        repo.start("aq:1")
        // The start of the server quest queued the only ready entry. Refusing it reverts the quest
        // to OPEN, marks the START decision undone and takes the entry out of the outbox.
        repo.refused(repo.outboxReady().single(), "409")
        assertEquals(QuestState.OPEN, q("aq:1").state)
        assertTrue(db.decisions().since(0).single { it.action == Action.START }.undone)
        repo.enqueue(OutboxTarget.WELTETEC_COMPANION, "usage", buildJsonObject { })
        // An expired entry is removed as well.
        repo.outboxExpired(repo.outboxReady().single())
        assertTrue(repo.outboxReady().isEmpty())
    }

    /**
     * logWork keeps a pending entry with no server id and a client id, and the queued payload
     * repeats that client id.
     */
    @Test fun workLogIsQueued() = runBlocking {
        val day = LocalDate.of(2026, 3, 9)
        repo.logWork("wp1", day, 90, 12.5, "montaż")
        val pending = repo.pendingWork().single()
        assertEquals(WorkEntry(null, pending.clientId, "wp1", day, 90, 12.5, "montaż", pending = true), pending)
        assertEquals(pending.clientId, p(box().single(), "clientId"))
        // Deleting a pending entry removes it locally. Deleting a synced one with id 44 queues
        // work.delete with that id.
        repo.deleteWork(pending)
        assertTrue(repo.pendingWork().isEmpty())
        repo.deleteWork(pending.copy(id = 44, pending = false))
        assertEquals("44", p(box().single { it.kind == "work.delete" }, "id"))
    }

    @Test fun suggestionAcceptedOrDismissed() = runBlocking {
        val life = db.life()
        fun s(key: String) = SuggestionEntity(key = key, source = "sms", kind = "PARCEL", title = "Odbierz paczkę",
            why = "SMS", dueAt = now + h, hasTime = false, secret = "123456", createdAt = now)
        val a = life.insertSuggestion(s("k1")); val b = life.insertSuggestion(s("k2"))
        repo.acceptSuggestion(a, AddTarget.TODOIST)
        val made = repo.relevant().single()
        assertEquals("Odbierz paczkę" to "SMS · 123456", made.title to made.note)
        assertEquals(made.uid, p(box().single { it.kind == "todoist.create" }, "questUid"))
        assertEquals("accepted" to made.uid, life.suggestion(a)!!.let { it.status to it.questUid })
        repo.dismissSuggestion(b)
        assertEquals("dismissed", life.suggestion(b)!!.status)
    }
}
