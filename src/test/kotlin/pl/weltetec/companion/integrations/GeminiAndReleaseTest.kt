/*
 * Builds GeminiClient against chat stubs and companion stubs to check which endpoint answers and
 * which error is thrown. One chat stub accepts the key "klucz" and one refuses it. One companion
 * stub relays to the accepting chat stub and one has no relay route. A release stub serves the
 * release read by Updates.
 */
package pl.weltetec.companion.integrations

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.weltetec.companion.domain.GeminiBridge
import pl.weltetec.companion.domain.Updates
import stubs.ChatStub
import stubs.CompanionStub
import stubs.ReleaseStub

/** GeminiClient's endpoint order (primary → fallback → relay) and the release lookup of domain/Updates. */
class GeminiAndReleaseTest {
    private val strict = ChatStub("inny-klucz").apply { start() }  // refuses our key: a failing endpoint
    private val chat = ChatStub("klucz").apply { start() }
    private val relay = CompanionStub("tok", chat).apply { start() }
    private val bare = CompanionStub("tok").apply { start() }  // relay route not deployed
    private val releases = ReleaseStub().apply { start() }

    @After fun stop() = listOf(strict, chat, relay, bare, releases).forEach { it.stop() }

    /**
     * The snapshot sets only nowMs, and every ask below sends it unchanged.
     */
    private val snap = GeminiBridge.AppSnapshot(nowMs = 1_000L)

    @Test fun askTriesPrimaryThenFallbackThenRelay() {
        // A primary URL ending in "/v1" still reaches the chat stub, which echoes the question.
        val viaPrimary = GeminiClient(chat.url + "/v1", apiKey = "klucz").ask(snap, true, emptyList(), "hej")
        assertEquals("Echo: hej", viaPrimary.reply.text)
        assertFalse(viaPrimary.usedFallback)
        // The second argument is the fallback URL. The refused primary makes the answer come from
        // it, labelled "zapasowy".
        val viaFallback = GeminiClient(strict.url, chat.url, "klucz").ask(snap, false, emptyList(), "co teraz?")
        assertEquals("zapasowy", viaFallback.sourceLabel)
        assertTrue(viaFallback.usedFallback)
        val viaRelay = GeminiClient(strict.url, apiKey = "klucz", weltetecUrl = relay.url, weltetecToken = "tok")
            .ask(snap, false, emptyList(), "a teraz?")
        assertEquals("companion.example", viaRelay.sourceLabel)
        // All endpoints failing: the primary's failure is the one thrown.
        val e = runCatching { GeminiClient(strict.url, apiKey = "klucz", weltetecUrl = bare.url, weltetecToken = "tok").ping() }
        // 401 is the strict stub's refusal of the key.
        assertEquals(401, (e.exceptionOrNull() as HttpError).code)
    }

    @Test fun pingReportsTheEndpointAndARelayWithoutTheRoute() {
        // The ping text names the endpoint, "główny", and the model.
        assertTrue(GeminiClient(chat.url, apiKey = "klucz", model = "m1").ping().startsWith("🟢 Most działa (główny · m1 · "))
        // With an empty primary URL the call ends at the bare stub. Its missing relay route gives
        // a 404 with this message.
        val e = runCatching { GeminiClient("", weltetecUrl = bare.url, weltetecToken = "tok").ping() }.exceptionOrNull() as HttpError
        assertEquals(404, e.code)
        assertTrue(e.message!!.startsWith("Trasa /api/companion/gemini nie jest jeszcze wdrożona"))
    }

    @Test fun latestReleaseIsReadFromTheForge() {
        // The tag "v1.4.0" comes back as "1.4.0" and the notes are trimmed. The 3-byte asset gives
        // size 3.
        releases.publish("owner/companion_app", "v1.4.0", " Poprawki ", "companion-1.4.0.apk", ByteArray(3))
        // latestUrl is built from the repository URL and fetched without a token.
        val r = Updates.parse(Http.get(Updates.latestUrl("${releases.url}/owner/companion_app"), null))!!
        assertEquals("1.4.0", r.version)
        assertEquals("Poprawki", r.notes)
        assertEquals(3L, r.size)
    }
}
