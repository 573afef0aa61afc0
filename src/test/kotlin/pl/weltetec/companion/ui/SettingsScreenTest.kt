/*
 * Tests the settings tab of MainActivity against local stub servers. open() launches the activity
 * and adds its scenario to servers; any stub started through serve is added there too, and @After
 * closes them all. Clicks go through the OnClick semantics action after scrolling, fields are
 * filled by replacing their whole text, and waitFor polls for a substring for up to 10 s. The
 * tests cover the hub address and token, skins, forgetting SMS suggestions, the permission request
 * for a sensor, the home VPN form and probes, homelab alerts and inventory, update checks and the
 * chat ping.
 */
package pl.weltetec.companion.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.TestApp
import pl.weltetec.companion.data.SuggestionEntity
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.HomeVpnStore
import stubs.ChatStub
import stubs.CompanionStub
import stubs.ReleaseStub

/** The settings tab as MainActivity shows it, against the stubs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read when the test is built; ApplicationProvider already works at that point.
     */
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()
    /**
     * Everything to close after the test, including the ActivityScenario that open() launches.
     */
    private val servers = mutableListOf<AutoCloseable>()
    /**
     * Returns its argument, so callers keep the concrete stub type.
     */
    private fun <T : AutoCloseable> serve(s: T) = s.also { servers += it }

    /**
     * Closes everything in the order it was registered.
     */
    @After fun stop() = servers.forEach { it.close() }

    /** Starts the app and opens the settings tab (its name follows the skin). */
    private fun open() {
        servers += ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Portale").performClick()
    }
    /** Clicks through the semantics action: a snackbar over the button does not swallow it. */
    private fun click(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, v: String, substring: Boolean = false) =
        rule.onNodeWithText(label, substring).performScrollTo().performTextReplacement(v)
    private fun waitFor(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The companion-hub token is the first of the tokens, each with its own "Zapisz". */
    private fun saveHubToken() = rule.onAllNodesWithText("Zapisz")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The first sync uses the token the stub expects and shows "● Luneta". The second uses a
     * different token, so the status row must show ✗ together with "zły token".
     */
    @Test fun addressAndTokenSavedHereServeNextSync_wrongTokenShowsRefusal() {
        val hub = serve(CompanionStub("t0k").apply { start() })
        open()
        type("Adres serwera", hub.url)
        // Matched as a substring because the field label contains more than the typed part.
        type("Token (lnt_…)", "t0k", substring = true)
        saveHubToken()
        click("⟳ Synchronizuj teraz")
        waitFor("● Luneta")
        type("Token (lnt_…)", "lnt_stary", substring = true)
        saveHubToken()
        click("⟳ Synchronizuj teraz")
        waitFor("✗ Luneta · ")
        rule.onNode(hasText("✗ Luneta", substring = true) and hasText("zły token", substring = true)).assertExists()
    }

    @Test fun skinSwitchRenamesTheTab() {
        open()
        click("Kowadło")
        // Choosing the Kowadło skin renames the current tab to "Wrota", and it stays selected;
        // Terminal renames it to "mounts".
        rule.onNode(hasText("Wrota") and isSelected()).assertExists()
        click("Terminal")
        rule.onNode(hasText("mounts") and isSelected()).assertExists()
    }

    @Test fun forgettingSmsClearsIt() {
        val life = app.db.life()
        runBlocking {
            // Two pending suggestions, one from source "sms" and one from "call", so the test can
            // show that only the SMS one is cleared.
            life.insertSuggestion(SuggestionEntity(key = "sms:1", source = "sms", kind = "TASK", title = "Odbierz paczkę", why = "SMS", dueAt = null, hasTime = false, secret = null, createdAt = 1))
            life.insertSuggestion(SuggestionEntity(key = "callback:1", source = "call", kind = "CALLBACK", title = "Oddzwonić", why = "", dueAt = null, hasTime = false, secret = null, createdAt = 1))
        }
        open()
        // The "zapomnij" button is picked by its parent containing "SMS", which sets it apart from
        // other forget buttons.
        rule.onNode(hasText("zapomnij") and hasParent(hasText("SMS"))).performScrollTo().performClick()
        // Only the call suggestion may remain pending.
        rule.waitUntil(5_000) { runBlocking { life.observePending().first().map { it.source } } == listOf("call") }
    }

    @Test fun sensorAsksForItsPermissionWhenSwitchedOn() {
        open()
        // Without the permission, the first click leaves the switch off and asks for
        // ACTIVITY_RECOGNITION.
        click("Kroki")
        assertFalse(app.settings.prefs.value.lifeSteps)
        // open() put exactly one ActivityScenario into servers; it is used here to read the last
        // permission request.
        servers.filterIsInstance<ActivityScenario<MainActivity>>().single().onActivity {
            assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        // Once the permission is granted, the same click turns the setting on.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        click("Kroki")
        assertTrue(app.settings.prefs.value.lifeSteps)
    }

    @Test fun vpnConfigIsValidatedSavedAndProbed() {
        // A socket listening on loopback at a free port, so the router probe can connect.
        val router = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        servers += router
        // Binds a free port and closes it at once, so nothing listens on that port.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        open()
        click("Skonfiguruj VPN do domu")
        val save = { rule.onAllNodesWithText("Zapisz").onLast().performScrollTo().performClick() }
        // Saving the empty form must show the validation message.
        save()
        waitFor("Uzupełnij poprawnie")
        type("Endpoint serwera (host:port)", "vpn.example:51820")
        // 43 letters plus "=" make 44 characters, the length of base64 text for 32 bytes.
        type("Klucz publiczny serwera", "A".repeat(43) + "=")
        type("Sieć tunelu (CIDR)", "10.9.0.0/24")
        type("Adres telefonu w tunelu", "10.9.0.2")
        type("Sieć domowa LAN (CIDR)", "192.168.77.0/24")
        // The router probe goes to the listening socket and the LAN probe to the closed port. The
        // expected text reports both as ✅, with "(port zamknięty)" for the LAN host.
        type("Test: router w tunelu (host:port, puste = .1 sieci tunelu:80)", "127.0.0.1:${router.localPort}")
        type("Test: host w LAN (host:port)", "127.0.0.1:$closed")
        save()
        waitFor("Zapisane.")
        // The saved endpoint must be readable back through HomeVpnStore.
        assertEquals("vpn.example:51820", HomeVpnStore.load(app).endpoint)
        click("Sprawdź tunel")
        waitFor("Router w tunelu: ✅ · host w LAN: ✅ (port zamknięty)\n✅ Dom działa")
    }

    @Test fun homelabListsTheStubsAlerts() {
        val hub = serve(CompanionStub("t0k").apply { start() })
        // Alerts are seeded before the app opens, so the homelab section can show them on first
        // load.
        hub.seeds["infra/alerts"] = Json.parseToJsonElement(
            """{"alerts":[{"id":"a1","level":"critical","title":"Dysk pełny","reason":"97%"}]}""")
        app.settings.update { it.copy(weltetecUrl = hub.url) }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, "t0k")
        open()
        waitFor("Otwórz alerty")
        click("Otwórz alerty")
        waitFor("Dysk pełny")
        // The same id under two kinds lists both.
        hub.seeds["infra/inventory"] = Json.parseToJsonElement(
            """{"items":[{"id":"101","kind":"lxc","name":"web"},{"id":"101","kind":"vm","name":"db"}]}""")
        rule.onNodeWithText("Inwentarz").performClick()
        // Each kind gets its own group with a count of one.
        waitFor("📦 LXC (1)")
        waitFor("💽 Maszyny wirtualne (1)")
    }

    @Test fun updateCheckFindsTheNewerRelease() {
        val rel = serve(ReleaseStub().apply { start() })
        // Publishes a release tagged v99.0.0 with an 8-byte asset under owner/companion_app.
        rel.publish("owner/companion_app", "v99.0.0", "nowe", "companion.apk", ByteArray(8))
        open()
        // The repository address points at the release stub's path for that repository.
        type("Repozytorium (https://host/właściciel/repo)", "${rel.url}/owner/companion_app")
        click("Sprawdź")
        // The install button shows the version without the leading "v" of the tag.
        waitFor("Zainstaluj 99.0.0")
    }

    @Test fun geminiPingReportsTheChatStandIn() {
        val chat = serve(ChatStub().apply { start() })
        open()
        type("Adres API", chat.url)
        click("Sprawdź most Gemini")
        // The ping must report that the bridge works.
        waitFor("🟢 Most działa (główny")
    }
}
