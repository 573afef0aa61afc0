package pl.weltetec.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.SyncEngine
import stubs.ChatStub
import stubs.CompanionStub
import stubs.LeantimeStub
import stubs.ReleaseStub
import stubs.VikunjaStub

/**
 * The start command (README), not part of the test run: starts the stand-in servers, points the
 * app at them through its own Settings and SecretStore, runs a sync, launches MainActivity, then
 * writes a screenshot of each tab to target/screens and prints the text each tab shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val token = "stub-token"
        val chat = ChatStub(token)
        val companion = CompanionStub(token, chat)
        val vikunja = VikunjaStub(token)
        val leantime = LeantimeStub(token)
        val releases = ReleaseStub(token)
        listOf(chat, companion, vikunja, leantime, releases).forEach { it.start() }
        // Trochę danych po stronie serwerów: zadanie w Vikunji, jedno na serwerze i miejsce pracy.
        put("${vikunja.url}/api/v1/projects/1/tasks", token, """{"title":"Oddać książki do biblioteki"}""")
        post("${companion.url}/api/companion/items", token, """{"clientId":"start-1","text":"Przejrzeć faktury 30m"}""")
        put("${companion.url}/_stub/capabilities", token, """{"features":["items","progress","delegateProposals","inbox",
            "documents","growth","work","workLog"],"workplaces":[{"id":"sklep","label":"Sklep","icon":"S","mode":"fixed",
            "log":{"hours":true,"km":true}}]}""")

        val app = ApplicationProvider.getApplicationContext<CompanionApp>()
        app.settings.update {
            it.copy(weltetecUrl = companion.url, vikunjaUrl = vikunja.url, leantimeUrl = leantime.url,
                geminiUrl = chat.url, updateRepoUrl = "${releases.url}/owner/companion_app", quickAddToTodoist = false)
        }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, token)
        app.secrets.put(SecretStore.Key.VIKUNJA_TOKEN, token)
        app.secrets.put(SecretStore.Key.LEANTIME_KEY, token)
        app.secrets.put(SecretStore.Key.GEMINI_KEY, token)
        runBlocking { SyncEngine.tickLocal(app); SyncEngine.syncNetwork(app) }
        println("sync: " + SyncEngine.status.value.values.joinToString { "${it.source} ${if (it.ok) "OK" else "✗"}" })

        val dir = File("target/screens").apply { mkdirs() }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            for (tab in listOf("Teraz", "Terminy", "Życie", "Praca", "Portale")) {
                val node = compose.onAllNodesWithText(tab).fetchSemanticsNodes()
                if (node.isEmpty()) continue
                compose.onAllNodesWithText(tab)[0].performClick()
                compose.waitForIdle()
                shadowOf(Looper.getMainLooper()).idle()
                sc.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    File(dir, "$tab.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("── $tab ──")
                compose.onAllNodes(isRoot()).fetchSemanticsNodes(false)
                    .flatMap(::texts).forEach { println("  $it") }
            }
        }
        println("zrzuty: ${dir.absolutePath}")
        listOf(chat, companion, vikunja, leantime, releases).forEach { it.stop() }
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.children.flatMap(::texts)

    private fun put(url: String, token: String, body: String) = send("PUT", url, token, body)
    private fun post(url: String, token: String, body: String) = send("POST", url, token, body)
    private fun send(method: String, url: String, token: String, body: String) {
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(url)).method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", "Bearer $token").header("Content-Type", "application/json").build(),
            java.net.http.HttpResponse.BodyHandlers.discarding())
    }
}
