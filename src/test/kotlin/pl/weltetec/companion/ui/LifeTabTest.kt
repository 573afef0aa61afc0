/*
 * Drives the Życie tab of MainActivity under Robolectric. Each test writes rows into the app
 * database, or goes through a view model or the repository, then opens one of the tab's views by
 * clicking its label and waits for the expected text. View-model work is queued on the main
 * looper, so until pumps that looper by hand while it polls, and waitFor uses it to look for text
 * as a substring. Several tests then act through the UI and check the stored result, such as a
 * suggestion becoming a quest or a note's attachment being deleted from disk.
 */
package pl.weltetec.companion.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.TestApp
import pl.weltetec.companion.app
import pl.weltetec.companion.data.CallEntity
import pl.weltetec.companion.data.LocationSampleEntity
import pl.weltetec.companion.data.NoteEntity
import pl.weltetec.companion.data.PlaceEntity
import pl.weltetec.companion.data.Repository.AddTarget
import pl.weltetec.companion.data.SleepEntity
import pl.weltetec.companion.data.StepsEntity
import pl.weltetec.companion.data.SuggestionEntity
import pl.weltetec.companion.data.XpEntity
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.work.LifeEngine

/** The Życie tab on MainActivity: its four views over stored rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w480dp-h2400dp")
class LifeTabTest {
    /**
     * The rule launches MainActivity before each test body runs, so rule.activity is ready inside
     * every test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so rule.activity is read on each use. A plain property would read it when the test
     * instance is built, before the rule has launched the activity.
     */
    private val app get() = rule.activity.app
    /**
     * All seeded timestamps are offsets from this start of day, so the rows fall on the day the
     * tab shows whenever the test runs.
     */
    private val start = Time.startOfDay(System.currentTimeMillis())
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private val h = 3_600_000L

    /**
     * The tab must be selected before its view label can be clicked. waitForIdle lets the
     * composition settle before callers start asserting.
     */
    private fun open(view: String) {
        rule.onNodeWithText("Życie").performClick()
        rule.onNodeWithText(view).performClick()
        rule.waitForIdle()
    }

    /** Pumps the main looper until [cond] holds (the rule's waitUntil leaves view-model work queued there). */
    private fun until(cond: () -> Boolean) {
        // Ten-second deadline. check throws IllegalStateException, so a missing condition fails
        // the test instead of looping forever.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            // idle() runs every task queued on the paused main looper. The short sleep gives work
            // on other threads time to post its results there.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * substring = true lets fragments such as "kroki: 4321" match inside longer row texts.
     */
    private fun waitFor(text: String) = until {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun dayShowsStoredDayAndAcceptedSuggestionBecomesQuest() {
        // All four life switches are turned on first, so the Dzień view shows each kind of seeded
        // row.
        app.settings.update { it.copy(lifeSleep = true, lifeSteps = true, lifeCalls = true, lifeLocation = true) }
        val life = app.db.life()
        runBlocking {
            // Sleep runs from 2 h before start to 5 h after it, which is 7 h or 420 minutes, with
            // 2 wakeups; the latter is why "pobudki: 2" is expected.
            life.upsertSleep(SleepEntity(LifeEngine.day(start), start - 2 * h, start + 5 * h, 420, 2))
            life.upsertSteps(StepsEntity(LifeEngine.day(start), 4321, 0))
            // The call lasts 125 seconds, which the view shows as minutes:seconds, 2:05.
            life.upsertCalls(listOf(CallEntity(1, start + 60_000, "600100200", "Ania", 125, "INCOMING")))
            life.insertPlace(PlaceEntity(name = "Biuro", lat = 52.2, lon = 21.0, radiusM = 120))
            // Seven samples, at m = 0, 10, …, 60 minutes after 2 h past start, all at the place's
            // coordinates. This is why "Biuro" is expected in the day view.
            for (m in 0..60 step 10) life.insertSample(LocationSampleEntity(start + 2 * h + m * 60_000L, 52.2, 21.0, 10f))
            // Due one minute before the day ends and with no time, so "do dziś" is expected; the
            // secret shows as "kod: 4411".
            life.insertSuggestion(SuggestionEntity(key = "p1", source = "sms", kind = "PARCEL", title = "Odbierz paczkę",
                why = "sms z kodem", dueAt = start + 24 * h - 60_000, hasTime = false, secret = "4411", createdAt = start))
        }
        open("Dzień")
        listOf("sen ", "pobudki: 2", "kroki: 4321", "Ania · 2:05", "Biuro", "kod: 4411", "do dziś").forEach { waitFor(it) }

        // Accepting the suggestion. The wait only needs the status to leave "pending", not to
        // reach any particular value.
        rule.onNodeWithText("✓ do zadań").performClick()
        until { runBlocking { life.suggestion(1)?.status != "pending" } }
        // The accepted suggestion must now exist as a quest with the same title.
        assertTrue(runBlocking { app.db.quests().relevant(0).any { it.title == "Odbierz paczkę" } })
        // Once handled, the suggestion card leaves the view.
        until { rule.onAllNodesWithText("Odbierz paczkę").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun noteWithFileIsSavedListedFoundAndDeleted() {
        // Uses the activity-scoped NotesViewModel instance to save a note directly, without going
        // through the editor UI.
        val nvm = ViewModelProvider(rule.activity)[NotesViewModel::class.java]
        // Writes a small file into cacheDir to attach to the note.
        val tmp = File(rule.activity.cacheDir, "rachunek.pdf").apply { writeText("%PDF-1.4") }
        nvm.save("Prąd za grudzień", emptyList(), listOf(tmp), null, "dom", false) {}
        open("Notatki")
        waitFor("Prąd za grudzień")
        // onNode requires exactly one match, so the search box must be the only text field in this
        // view.
        val search = rule.onNode(hasSetTextAction())
        // The note text does not contain "rachunek"; only the attachment name does, so this match
        // shows that search also covers file names.
        search.performTextReplacement("rachunek")
        rule.onNodeWithText("▸ Prąd za grudzień").assertExists()
        search.performTextReplacement("woda")
        rule.onNodeWithText("brak wyników").assertExists()
        // Clearing the query brings back the full list before the filter chip is tapped.
        search.performTextReplacement("")
        rule.onNodeWithText("🏠 dom").performClick()
        rule.onNodeWithText("▸ Prąd za grudzień").performClick()
        rule.onNodeWithText("rachunek.pdf", substring = true).assertExists()

        // The first "usuń" opens a confirmation. Its confirm button has the same text, so the last
        // match is tapped.
        rule.onNodeWithText("usuń").performClick()
        rule.onAllNodesWithText("usuń").onLast().performClick()
        waitFor("brak notatek")
        // Walks filesDir/notes recursively. No file with the attachment's name may remain after
        // the delete.
        assertFalse(File(rule.activity.filesDir, "notes").walk().any { it.name == "rachunek.pdf" })
    }

    @Test fun aSentDocumentSaysSoOnItsRow() {
        // The row is inserted already marked as sent, with a server id, to check how the list
        // labels it.
        runBlocking { app.db.notes().insert(NoteEntity(at = start, text = "Faktura za prąd", docKind = "INVOICE",
            sendTo = "tata", serverId = 5, serverStatus = "sent")) }
        open("Notatki")
        waitFor("✓ wysłane do: tata")
    }

    @Test fun chronicleUndoesDecision() {
        val repo = app.repo
        // quickAdd creates the quest. Its uid is then read back by title, because quickAdd's
        // result is not used.
        runBlocking { repo.quickAdd("Wynieść śmieci", AddTarget.NONE) }
        val uid = runBlocking { app.db.quests().relevant(0).first { it.title == "Wynieść śmieci" }.uid }
        // Completing the quest records a DONE decision, which the Kronika view lists with an undo
        // button.
        runBlocking { repo.done(uid) }
        open("Kronika")
        waitFor("↩ cofnij")
        // The first undo button is taken, since more than one may be listed.
        rule.onAllNodesWithText("↩ cofnij")[0].performClick()
        // Success means the stored DONE decision carries the undone flag, not just that the label
        // changed.
        until { runBlocking { app.db.decisions().since(0).any { it.action == Action.DONE && it.undone } } }
        waitFor("cofnięte")
    }

    @Test fun worldShowsLevelsFromStoredXp() {
        runBlocking {
            // Two XP rows for two professions: 50 and 12, so 62 in total.
            app.db.xp().insert(XpEntity(at = start, profession = Profession.TECH, xp = 50, reason = "test", decisionId = null))
            app.db.xp().insert(XpEntity(at = start, profession = Profession.TRADE, xp = 12, reason = "test", decisionId = null))
        }
        open("Świat")
        // Expected levels come from Progression.level rather than fixed numbers, so the test
        // follows any change to the level curve.
        val tech = Progression.level(50).level
        waitFor("Technomanta · Poziom $tech")
        rule.onNodeWithText("Kupiec · Poziom ${Progression.level(12).level}", substring = true).assertExists()
        // 62 = 50 + 12, the XP of both rows together, shown as an overall level.
        rule.onNodeWithText("Poziom ${Progression.level(62).level}").assertExists()
    }
}
