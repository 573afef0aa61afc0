/*
 * Runs MainActivity under Robolectric on a tall screen and points the app at a CompanionStub.
 * Quests are seeded straight into the database at times relative to now. Each test opens the
 * Terminy tab, acts through its buttons, then checks the database or the order on screen. The time
 * zone is shifted so that now falls at noon, and it is restored after each test.
 */
package pl.weltetec.companion.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.TestApp
import pl.weltetec.companion.data.QuestEntity
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.ServerApi
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.CodesCache
import pl.weltetec.companion.work.SyncEngine
import stubs.CompanionStub

/** Terminy tab: buckets, the review of overdue quests, bulk change, pulling overdue, game codes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w900dp-h2400dp")
class DeadlinesTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = CompanionStub("t").apply { start() }
    /**
     * A getter, since the activity exists only once the rule has launched it.
     */
    private val app get() = rule.activity.application as CompanionApp
    /**
     * now is fixed once per test, and every due time below is built from it.
     */
    private val now = System.currentTimeMillis()
    /** Noon in the test's zone whatever the hour, so "na dziś" is never past; restored after. */
    private val zone = Time.zone.also { Time.zone = ZoneOffset.ofTotalSeconds(43_200 - (now / 1000 % 86_400).toInt()) }
    /**
     * Example of the shift: at 10:00 UTC, now / 1000 % 86_400 is 36_000, so the offset is 43_200 −
     * 36_000 = 7_200 s. Local time is then 12:00, and sod lies twelve hours before now.
     */
    private val sod = Time.startOfDay(now)
    private val day = 86_400_000L

    /**
     * Before each test this sets the server URL and token, then refreshes the plan once so the app
     * starts from the stub's state.
     */
    @Before fun server() {
        app.settings.update { it.copy(weltetecUrl = stub.url) }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, "t")
        runBlocking { SyncEngine.refreshPlan(app) }
    }

    @After fun stop() { stub.stop(); Time.zone = zone }

    /**
     * Matches the text only on a node with the Tab role, so a label with the same text elsewhere
     * is not clicked.
     */
    private fun tab(name: String) =
        rule.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /**
     * Inserts a DEADLINE quest whose uid is its title, without going through the UI.
     */
    private fun add(title: String, due: Long, priority: Int = 1) = runBlocking {
        app.db.quests().insert(QuestEntity.from(Quest(uid = title, title = title, type = QuestType.DEADLINE,
            dueAt = due, priority = priority, createdAt = now), now))
    }
    private fun quest(uid: String) = runBlocking { app.repo.get(uid)!! }
    /**
     * Polls for up to 5 s until a node containing the text is present, or absent when present is
     * false.
     */
    private fun shows(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }
    /**
     * Top edge of the first node containing the text, used to compare order on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    private fun open(text: String) { tab("Terminy"); shows(text) }

    @Test fun questsSitInTheBucketsOfTheirDueDates() {
        // With now at noon: 2 h ago is overdue, and sod + day − 60 s is 23:59 today. sod + 1.5
        // days is noon tomorrow, and 4 and 10 days ahead are expected under this week and within
        // two weeks.
        add("zaległe", now - 2 * 3_600_000L); add("na dziś", sod + day - 60_000L); add("na jutro", sod + day * 3 / 2)
        add("w tygodniu", sod + 4 * day); add("za 10 dni", sod + 10 * day)
        open("⏱ za 10 dni")
        // Collects each header's top, plus Float.MAX_VALUE so the last bucket has an upper bound.
        // Every quest must sit between its own header and the next.
        val heads = listOf("Po terminie (1)", "Dziś (1)", "Jutro (1)", "Ten tydzień (1)", "Do 2 tygodni (1)").map(::top) + Float.MAX_VALUE
        listOf("zaległe", "na dziś", "na jutro", "w tygodniu", "za 10 dni").forEachIndexed { i, q ->
            assertTrue(q, top("⏱ $q") in heads[i]..heads[i + 1])
        }
    }

    @Test fun reviewReschedulesDeletesAndSkips() {
        // The priorities are 3, 2 and 1, and the review counters show A, then B, then C.
        add("A", now - day, 3); add("B", now - day, 2); add("C", now - day, 1)
        open("Przejrzyj zaległe")
        rule.onNodeWithText("Przejrzyj zaległe").performClick()
        // "jutro" is the first reschedule option, which the assertion below reads as
        // rescheduleOptions(now)[0].
        shows("A  · zostało 3"); rule.onNodeWithText("jutro").performClick()
        shows("B  · zostało 2"); rule.onNodeWithContentDescription("Usuń").performClick()
        shows("C  · zostało 1"); rule.onNodeWithContentDescription("Pomiń").performClick()
        shows("Zaległe przejrzane")
        assertEquals(Deadlines.rescheduleOptions(now)[0].second, quest("A").dueAt)
        assertEquals(QuestState.CANCELLED, quest("B").state)
        // Skipping changes nothing: C stays open with its old due.
        assertEquals(QuestState.OPEN to now - day, quest("C").let { it.state to it.dueAt })
    }

    @Test fun bulkMovesTwoQuestsToOneDate() {
        add("A", now - day); add("B", now - 2 * day)
        open("[zaznacz]")
        // Enters selection mode, selects all, then picks "za 3 dni", the second reschedule option.
        rule.onNodeWithText("[zaznacz]").performClick()
        rule.onNodeWithText("[wszystkie]").performClick()
        rule.onNodeWithText("🗓 za 3 dni").performClick()
        val due = Deadlines.rescheduleOptions(now)[1].second
        // The writes are waited for rather than read at once.
        rule.waitUntil(5_000) { quest("A").dueAt == due && quest("B").dueAt == due }
    }

    @Test fun pullOverdueImportsServerItems() {
        // An item due yesterday exists only on the server until the pull brings it in. It must
        // then appear below the overdue header.
        ServerApi(stub.url, "t").createItem("c1", "Faktura ZUS", Instant.ofEpochMilli(now - day).toString(), null, null, 1, false)
        open("⬇ pobierz zaległe")
        rule.onNodeWithText("⬇ pobierz zaległe").performClick()
        shows("Faktura ZUS")
        assertTrue(top("Faktura ZUS") > top("Po terminie (1)"))
    }

    @Test fun codeMarkedEnteredIsQueuedForServerAndLeavesList() {
        // The cached code is not redeemed, so it is listed on the tab.
        CodesCache.store(app, listOf(WeltetecClient.GameCode(1, "ABC123", "nte", null, "official", false)))
        open("ABC123")
        rule.onNodeWithContentDescription("Wpisany").performClick()
        shows("ABC123", present = false)
        // The report is queued after the code leaves the list, so flush until it arrives.
        rule.waitUntil(5_000) { runBlocking { SyncEngine.flushOutbox(app) }; stub.luneta.isNotEmpty() }
        // The JSON string's quotes are trimmed before the code is compared.
        assertEquals("ABC123", stub.luneta.single()["code"].toString().trim('"'))
    }
}
