/*
 * Tests the Praca tab against the companion stub. @Before seeds a capabilities answer with one
 * workplace that logs hours and km, points settings and the token at the stub, checks that no
 * Praca tab exists yet, runs refreshPlan so the tab appears, then opens the tab and its new-entry
 * form. Each test fills that form. sync() flushes the outbox to the stub, whose recorded work list
 * is then checked. @After stops the stub.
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
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.TestApp
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.SyncEngine
import stubs.CompanionStub

/** Praca tab against the companion stub: workplaces and the work log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w900dp-h1600dp")
class WorkTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = CompanionStub("t").apply { start() }
    /**
     * A getter, because the activity exists only after the rule has launched it.
     */
    private val app get() = rule.activity.application as CompanionApp

    @Before fun server() {
        stub.seeds["capabilities"] = Json.parseToJsonElement("""{"features":["work","workLog"],"workplaces":
            [{"id":"sklep","label":"Sklep","icon":"S","mode":"fixed","log":{"hours":true,"km":true}}]}""")
        app.settings.update { it.copy(weltetecUrl = stub.url) }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, "t")
        // Before refreshPlan no workplaces are known, so no Praca tab may exist.
        assertEquals(0, rule.onAllNodes(isTab("Praca")).fetchSemanticsNodes().size)  // bez miejsc pracy z serwera
        runBlocking { SyncEngine.refreshPlan(app) }
        rule.waitUntil(5_000) { rule.onAllNodes(isTab("Praca")).fetchSemanticsNodes().isNotEmpty() }
        tab("Praca")
        rule.onNodeWithText("+ wpis").performClick()
    }

    @After fun stop() = stub.stop()

    /**
     * Requiring Role.Tab keeps other nodes with the same text from matching.
     */
    private fun isTab(name: String) = hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private fun tab(name: String) = rule.onNode(isTab(name)).performClick()

    /**
     * Polls for up to 5 s until a node with exactly this text exists.
     */
    private fun shows(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun sync() = runBlocking { SyncEngine.flushOutbox(app) }

    @Test fun logReachesServerShowsInMonthAndIsDeleted() {
        // 2 h and 30 min make 150 minutes, the value the stub must receive.
        rule.onNodeWithText("godziny").performTextInput("2")
        rule.onNodeWithText("minuty").performTextInput("30")
        rule.onNodeWithText("Zapisz").performClick()
        // The entry may still be queued locally or may already have reached the stub.
        rule.waitUntil(5_000) { runBlocking { app.repo.pendingWork() }.isNotEmpty() || stub.work.isNotEmpty() }
        // Flushes the outbox on each poll until the stub has the entry.
        rule.waitUntil(5_000) { sync(); stub.work.isNotEmpty() }
        // JSON values are turned into text and their quotes trimmed, so the string "sklep" and the
        // number 150 compare as plain text.
        assertEquals(listOf("sklep", "150"), stub.work.single().let { e -> listOf(e["workplaceId"], e["minutes"]).map { it.toString().trim('"') } })
        // Powrót na kartę odświeża miesiąc: wpis z serwera i suma.
        tab("Terminy")
        tab("Praca")
        // The month summary counts one day of 2 h 30 min.
        shows("Σ 1 d · 2 h 30 min")
        rule.onNodeWithContentDescription("Usuń wpis").performClick()
        // Deleting asks for confirmation; the outbox flush must then remove the entry from the
        // stub.
        rule.onNodeWithText("Usuń").performClick()
        rule.waitUntil(5_000) { sync(); stub.work.isEmpty() }
    }

    @Test fun logWithoutTimeOrKmIsRefusedWithWorkLogMessage() {
        // With 0 hours and no km the form refuses to save, and nothing is queued.
        rule.onNodeWithText("godziny").performTextInput("0")
        rule.onNodeWithText("Zapisz").performClick()
        shows("Podaj czas albo kilometry.")
        assertEquals(0, runBlocking { app.repo.pendingWork() }.size)
    }
}
