/*
 * Exercises the Teraz screen of MainActivity: quick add, the actions on a quest card,
 * overdue-deadline questions, a hand-over offered by the companion server, and the chat sheet. The
 * compose rule is empty, so each test first seeds data through the repository, the database or a
 * stub server plus settings and secrets, then launches MainActivity itself with ActivityScenario
 * inside use so it is closed afterwards. Controls are found by semantics matchers. Effects are
 * awaited by polling the repository, while until idles the Robolectric main looper on every poll
 * so the view model's coroutines can run.
 */
package pl.weltetec.companion.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.TestApp
import pl.weltetec.companion.data.QuestEntity
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.SyncEngine
import stubs.ChatStub
import stubs.CompanionStub

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class NowScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * ApplicationProvider works before any activity exists, which lets seed run ahead of the
     * launch.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CompanionApp>()

    /**
     * Takes the first emission of observeQuests as a snapshot. Returns null when no quest has that
     * exact title.
     */
    private fun quest(title: String): Quest? = runBlocking { app.repo.observeQuests().first() }.find { it.title == title }
    private fun decisions() = runBlocking { app.repo.observeDecisions().first() }
    /**
     * The !! makes the test fail at once if the uid is unknown.
     */
    private fun byUid(uid: String): Quest = runBlocking { app.repo.get(uid) }!!
    /**
     * quickAdd parses the line, so the title to look up is passed separately: "Umyć okna 30m"
     * becomes the quest "Umyć okna" with a 30-minute estimate, as the first test asserts.
     */
    private fun seed(line: String, title: String): Quest {
        runBlocking { app.repo.quickAdd(line, Repository.AddTarget.NONE) }
        return quest(title)!!
    }
    /** Waits for [what], letting the main looper run the view model's coroutines meanwhile. */
    private fun until(what: () -> Boolean) = compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); what() }
    /** Scrolls the Teraz list to the action [label] on the card of [title] and taps it. */
    private fun tap(label: String, title: String) {
        // Matches a node with the given content description that has an ancestor whose direct
        // child holds the title, which keeps the action on that quest's card.
        val m = hasContentDescription(label) and hasAnyAncestor(hasAnyChild(hasText(title, substring = true)))
        // performScrollToNode throws while no list item matches yet. runCatching turns that into
        // another poll.
        until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(m) }.isSuccess }
        compose.onNode(m).performClick()
    }

    @Test fun quickAddPutsTheQuestInThePlanAndAnEmptyLineNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // While the input is empty the add button is disabled, so an empty line cannot add
            // anything.
            compose.onNodeWithText("dodaj").assertIsNotEnabled()
            compose.onNodeWithText("Dom").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Umyć okna 30m")
            compose.onNodeWithText("dodaj").performClick()
            // Waits until the new quest can be scrolled into view before reading it from the
            // repository.
            until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Umyć okna", substring = true)) }.isSuccess }
            assertEquals(30, quest("Umyć okna")?.estimateMin)
            // The "Dom" target chosen before adding is stored as the area "dom".
            assertEquals("dom", quest("Umyć okna")?.area)
        }
    }

    @Test fun cardActionsReachTheirEffects() {
        val a = seed("Umyć okna 30m", "Umyć okna")
        ActivityScenario.launch(MainActivity::class.java).use {
            // nowy termin
            tap("Termin", "Umyć okna")
            // Two days ahead at 10:00 in Time.zone. LocalDate's ISO text plus " 10:00" is what is
            // typed into the date field.
            val at = LocalDate.now(Time.zone).plusDays(2).atTime(10, 0)
            // The date-time field is picked as the text field whose current text contains a colon.
            compose.onNode(hasSetTextAction() and hasText(":", substring = true)).performTextReplacement("${at.toLocalDate()} 10:00")
            compose.waitForIdle()
            compose.onNodeWithText("Zapisz").performClick()
            // The stored due time must equal that local date-time converted to epoch millis in
            // Time.zone.
            until { byUid(a.uid).dueAt == at.atZone(Time.zone).toInstant().toEpochMilli() }
            // powtarzanie
            tap("Powtarzanie", "Umyć okna")
            compose.onNodeWithText("codziennie").performClick()
            // Any repeat rule counts; the test does not check which one "codziennie" stores.
            until { byUid(a.uid).repeat != null }
            // później
            tap("Później", "Umyć okna")
            compose.onNodeWithText("jutro 9:00", substring = true).performClick()
            // A null deferredUntil counts as 0, so the wait holds only once a future time is
            // stored.
            until { (byUid(a.uid).deferredUntil ?: 0) > System.currentTimeMillis() }

            // porzucenie z powodem
            val b = seed("Zapisać się na kurs", "Zapisać się na kurs")
            tap("Porzuć", "Zapisać się na kurs")
            compose.onNodeWithText("nieaktualne").performClick()
            // The dialog's confirm button has the same label as the card action; the last match is
            // taken as the confirm button.
            compose.onAllNodesWithText("Porzuć").onLast().performClick()
            // The chosen reason must be part of the DROP decision's reason text.
            until { decisions().any { it.action == Action.DROP && it.questUid == b.uid && it.reason.contains("nieaktualne") } }
            assertEquals(QuestState.DROPPED, byUid(b.uid).state)

            // zrobione → decyzja i XP
            val c = seed("Oddać książki", "Oddać książki")
            tap("Już zrobione", "Oddać książki")
            until { decisions().any { it.action == Action.DONE && it.questUid == c.uid } }
            // Completing a quest must also award some XP: the sum of all XP values becomes
            // positive.
            until { runBlocking { app.repo.observeXp().first() }.values.sum() > 0 }
            assertEquals(QuestState.DONE, byUid(c.uid).state)

            // rozbicie na kroki → zadania kroków
            seed("Posprzątać garaż", "Posprzątać garaż")
            tap("Rozbij na kroki", "Posprzątać garaż")
            // The first step field is found by its "Krok 1" text. The saved step becomes a quest
            // of its own, which here gets a 15-minute estimate.
            compose.onNode(hasSetTextAction() and hasText("Krok 1")).performTextInput("Wynieść kartony")
            compose.onNodeWithText("Zapisz").performClick()
            until { quest("Wynieść kartony") != null }
            assertEquals(15, quest("Wynieść kartony")?.estimateMin)
        }
    }

    @Test fun answersLeaveTheListAndThoseThatNameAnActionDoIt() {
        val now = System.currentTimeMillis()
        // Due two hours ago, so every seeded DEADLINE quest is overdue and gets a question card.
        val due = now - 2 * 3_600_000L
        // Each string serves as the quest uid, as part of its title, and as the answer button to
        // tap.
        val asked = listOf("zrobione", "przesuń na jutro", "porzuć")
        runBlocking {
            asked.forEach { a -> app.db.quests().insert(QuestEntity.from(Quest(uid = a, title = "Termin $a",
                type = QuestType.DEADLINE, dueAt = due, createdAt = now - 86_400_000L), now)) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            for (a in asked) {
                val question = hasText("„Termin $a” miało termin", substring = true)
                until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(question) }.isSuccess }
                // The answer is matched by its text, by being clickable, and by sitting on the
                // same card as that quest's question.
                compose.onNode(hasText(a) and hasClickAction() and hasAnyAncestor(hasAnyChild(question))).performClick()
                // The question must leave the list before the next one is answered.
                until { compose.onAllNodes(question).fetchSemanticsNodes().isEmpty() }
            }
            // Each of the three answers must record its action decision; three ANSWER decisions
            // are checked separately below.
            until { decisions().count { it.action in setOf(Action.DONE, Action.RESCHEDULE, Action.DROP) } == 3 }
            assertEquals(QuestState.DONE, byUid("zrobione").state)
            // Rescheduling keeps the old time of day and moves the date to tomorrow. For example,
            // a due time of 13:15 today becomes 13:15 tomorrow in Time.zone.
            val atDueTime = Instant.ofEpochMilli(due).atZone(Time.zone).toLocalTime()
            assertEquals(LocalDate.now(Time.zone).plusDays(1).atTime(atDueTime).atZone(Time.zone).toInstant().toEpochMilli(),
                byUid("przesuń na jutro").dueAt)
            assertEquals(QuestState.DROPPED, byUid("porzuć").state)
            // The DROP decision stores the answer text itself as its reason.
            assertEquals("porzuć", decisions().first { it.action == Action.DROP }.reason)
            assertEquals(3, decisions().count { it.action == Action.ANSWER })
        }
    }

    @Test fun aHandOverIsAcceptedOnTheServer() {
        val stub = CompanionStub("t").apply { start() }
        // The stub serves one incoming proposal with id 7, which is later accepted through the UI.
        stub.seeds["proposals"] = Json.parseToJsonElement(
            """{"incoming":[{"id":7,"itemId":1,"itemTitle":"Odebrać paczkę","fromName":"Ewa","reason":"po drodze"}]}""")
        app.settings.update { it.copy(weltetecUrl = stub.url) }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, "t")
        // Settings and the token are stored first, so refreshPlan fetches the proposal before the
        // activity starts.
        runBlocking { SyncEngine.refreshPlan(app) }
        ActivityScenario.launch(MainActivity::class.java).use {
            until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("przyjmuję")) }.isSuccess }
            compose.onNodeWithText("Odebrać paczkę", substring = true).assertExists()
            compose.onNodeWithText("przyjmuję").performClick()
            // The stub must have recorded "accepted" for proposal 7.
            until { stub.decisions[7L] == "accepted" }
        }
        stub.stop()
    }

    @Test fun theGeminiSheetAsksTheChatAndAppliesItsAction() {
        val chat = ChatStub("k").apply { start() }
        app.settings.update { it.copy(geminiUrl = chat.url) }
        app.secrets.put(SecretStore.Key.GEMINI_KEY, "k")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("+").performClick()
            // The sheet's text field is the one that shares an ancestor with the WYŚLIJ button,
            // which tells it apart from the quick-add field.
            val field = hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("WYŚLIJ")))
            until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
            // The message carries an actions block with one add action. The test expects exactly
            // one chat request, then a "＋ Dodaj" button whose tap creates that quest.
            compose.onNode(field).performTextInput("""dodaj {"actions":[{"kind":"add","line":"Kupić mleko"}]}""")
            compose.onNodeWithText("WYŚLIJ").performClick()
            until { compose.onAllNodesWithText("＋ Dodaj").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(1, chat.requests.size)
            // Scrolls inside the sheet's own scrollable container, the one holding WYŚLIJ, since
            // the main list also has a scroll action.
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("WYŚLIJ"))).performScrollToNode(hasText("＋ Dodaj"))
            compose.onNodeWithText("＋ Dodaj").performClick()
            until { quest("Kupić mleko") != null }
        }
        chat.stop()
    }
}
