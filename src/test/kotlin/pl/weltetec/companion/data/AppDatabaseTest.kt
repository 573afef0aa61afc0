package pl.weltetec.companion.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private var db: AppDatabase? = null
    private fun open() = AppDatabase.build(ctx).also { db = it }
    @After fun close() { db?.close() }

    private fun quest(uid: String, state: QuestState = QuestState.OPEN) = QuestEntity(
        uid = uid, title = "t", type = QuestType.FLEXIBLE, state = state, realm = Realm.HOME,
        source = Source.VIKUNJA, externalId = "x-$uid", externalUrl = null, estimateMin = 30, dueAt = 5L,
        endAt = null, allDay = false, priority = 2, deferredUntil = null, startedAt = null, createdAt = 1L,
        doneAt = null, note = null, seenAt = 1L,
    )

    @Test fun freshDatabaseStoresAndReadsEveryDao() = runBlocking {
        val db = open()
        // CANCELLED, recurrence and area survive the round trip.
        val q = quest("q1", QuestState.CANCELLED).copy(recurrence = "FREQ=DAILY", area = "dom")
        db.quests().insert(q)
        assertEquals(q.copy(id = 1), db.quests().byUid("q1"))
        val d = db.decisions().insert(DecisionEntity(at = 2, questUid = "q1", questTitle = "t",
            action = Action.CANCEL, actor = "ja", reason = "r", outboxClientId = "c1"))
        assertEquals(Action.CANCEL, db.decisions().byId(d)?.action)
        db.xp().insert(XpEntity(at = 2, profession = Profession.TECH, xp = 7, reason = "r", decisionId = d))
        assertEquals(7, db.xp().forDecision(d).single().xp)
        val o = OutboxEntity(clientId = "c1", target = OutboxTarget.VIKUNJA, kind = "vikunja.done",
            payloadJson = "{}", createdAt = 3, questUid = "q1")
        db.outbox().insert(o)
        assertEquals(listOf(o.copy(id = 1)), db.outbox().ready(now = 3))
        db.misc().answer(AnswerEntity("k", "q1", "tak", 4))
        assertEquals(listOf("k"), db.misc().answeredKeys())
        db.life().upsertSteps(StepsEntity("2025-01-02", 1200, 5000))
        assertEquals(1200, db.life().steps("2025-01-02")?.steps)
        val n = db.notes().insert(NoteEntity(at = 5, text = "pismo", docKind = "letter", sendTo = "tata"))
        assertEquals("tata", db.notes().note(n)?.sendTo)
    }

    @Test fun versionOneDatabaseMigratesToSeven() = runBlocking {
        // Version 1: the tables as the migrations find them, before 1→2 adds its columns.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("companion.db").apply { parentFile!!.mkdirs() }, null).use { v1 ->
            listOf(
                "CREATE TABLE `quests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `state` TEXT NOT NULL, `realm` TEXT NOT NULL, `source` TEXT NOT NULL, `externalId` TEXT, `externalUrl` TEXT, `estimateMin` INTEGER, `dueAt` INTEGER, `endAt` INTEGER, `allDay` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `deferredUntil` INTEGER, `startedAt` INTEGER, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER, `note` TEXT, `seenAt` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_quests_uid` ON `quests` (`uid`)",
                "CREATE UNIQUE INDEX `index_quests_source_externalId` ON `quests` (`source`, `externalId`)",
                "CREATE TABLE `decisions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `questUid` TEXT, `questTitle` TEXT NOT NULL, `action` TEXT NOT NULL, `actor` TEXT NOT NULL, `reason` TEXT NOT NULL, `detail` TEXT, `prevJson` TEXT, `undone` INTEGER NOT NULL)",
                "CREATE INDEX `index_decisions_at` ON `decisions` (`at`)",
                "CREATE INDEX `index_decisions_questUid` ON `decisions` (`questUid`)",
                "CREATE TABLE `xp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `profession` TEXT NOT NULL, `xp` INTEGER NOT NULL, `reason` TEXT NOT NULL, `decisionId` INTEGER)",
                "CREATE INDEX `index_xp_at` ON `xp` (`at`)",
                "CREATE INDEX `index_xp_decisionId` ON `xp` (`decisionId`)",
                "CREATE TABLE `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` TEXT NOT NULL, `target` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `nextAttemptAt` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_outbox_clientId` ON `outbox` (`clientId`)",
                "CREATE TABLE `notified` (`key` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `answers` (`key` TEXT NOT NULL, `questUid` TEXT NOT NULL, `answer` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `usage` (`day` TEXT NOT NULL, `category` TEXT NOT NULL, `minutes` INTEGER NOT NULL, `topApps` TEXT NOT NULL, PRIMARY KEY(`day`, `category`))",
                "INSERT INTO quests (uid, title, type, state, realm, source, allDay, priority, createdAt, seenAt) VALUES ('old', 'stary', 'FIXED', 'OPEN', 'WORK', 'MANUAL', 0, 1, 1, 1)",
            ).forEach(v1::execSQL)
            v1.version = 1
        }
        open().quests().byUid("old")!!.let {
            assertFalse(it.isGrowth); assertNull(it.recurrence); assertNull(it.area); assertNull(it.capSwap)
        }
        db!!.close()
        // Reopened at 7, the stored identity hash is accepted and the v6/v7 columns take writes.
        val db = open()
        db.quests().insert(quest("new").copy(area = "praca"))
        assertEquals("praca", db.quests().byUid("new")?.area)
        assertEquals("list", db.notes().note(db.notes().insert(NoteEntity(at = 1, text = "x", docKind = "list")))?.docKind)
    }

    @Test fun conflictsKeepWhatCallersExpect() = runBlocking {
        val life = open().life()
        // A re-read suggestion with a known key is ignored, so a dismissed one stays dismissed.
        val s = SuggestionEntity(key = "callback:1", source = "call", kind = "CALLBACK", title = "Oddzwonić",
            why = "w", dueAt = null, hasTime = false, secret = null, createdAt = 1)
        val id = life.insertSuggestion(s)
        life.setSuggestion(id, "dismissed", null)
        assertEquals(-1L, life.insertSuggestion(s))
        assertEquals("dismissed", life.suggestion(id)?.status)
        val misc = db!!.misc()
        misc.markNotified(NotifiedEntity("fixed60:q", 10)); misc.markNotified(NotifiedEntity("fixed60:q", 20))
        assertEquals(listOf("fixed60:q"), misc.notifiedSince(5)); assertEquals(emptyList<String>(), misc.notifiedSince(15))
        misc.answer(AnswerEntity("k", "q", "nie", 1)); misc.answer(AnswerEntity("k", "q", "tak", 2))
        assertEquals(1, misc.answeredSince(2))
        // Usage is keyed by (day, category): a category is updated in place, another one is added.
        misc.upsertUsage(listOf(UsageEntity("d", "social", 5, ""), UsageEntity("d", "games", 3, "")))
        misc.upsertUsage(listOf(UsageEntity("d", "social", 9, "")))
        assertEquals(listOf(9, 3), misc.observeUsage("d").first().map { it.minutes })
    }

    @Test fun outboxQueueFollowsNextAttemptAt() = runBlocking {
        val outbox = open().outbox()
        val v = OutboxEntity(clientId = "a", target = OutboxTarget.VIKUNJA, kind = "vikunja.due",
            payloadJson = "{}", createdAt = 1, questUid = "q1")
        val idA = outbox.insert(v)
        outbox.insert(v.copy(clientId = "b", target = OutboxTarget.TODOIST, createdAt = 2, questUid = "q2"))
        outbox.fail(idA, "timeout", next = 100)
        assertEquals(listOf("b"), outbox.ready(now = 99).map { it.clientId })
        assertEquals(listOf("a", "b"), outbox.ready(now = 100).map { it.clientId })
        assertEquals(1, outbox.ready(now = 100).first().attempts)
        assertEquals(listOf("q1"), outbox.pendingVikunjaQuestUids())
        outbox.delete(idA)
        assertEquals(1, outbox.observeCount().first())
    }
}
