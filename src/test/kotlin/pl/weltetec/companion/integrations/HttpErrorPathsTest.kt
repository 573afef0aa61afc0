package pl.weltetec.companion.integrations

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The error paths the outbox flush rests on: HttpError code/errorCode/retryable and the URL guard. */
class HttpErrorPathsTest {
    /** Path "/s/<code>[-<error>]/…" answers with that status; with an error code the body is `{message, error}`. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/s/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/s/").substringBefore('/').split("-", limit = 2)
            val body = (if (parts.size > 1) """{"message":"odmowa","error":"${parts[1]}"}""" else "nie ma").toByteArray()
            ex.sendResponseHeaders(parts[0].toInt(), body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun errorOf(block: () -> Unit): HttpError {
        try { block() } catch (e: HttpError) { return e }
        fail("no HttpError"); throw IllegalStateException()
    }

    @Test fun statusCodesBecomeHttpErrorsWithRetryableForTransientOnes() {
        val retryable = listOf(408, 425, 429, 500, 503).map { errorOf { Http.get("$base/s/$it", null) }.retryable }
        assertEquals(listOf(true, true, true, true, true), retryable)
        val permanent = listOf(400, 401, 403, 409, 413, 422).map { errorOf { Http.get("$base/s/$it", null) } }
        assertEquals(listOf(400, 401, 403, 409, 413, 422), permanent.map { it.code })
        assertTrue(permanent.none { it.retryable })
    }

    @Test fun notFoundCarriesTheBodyErrorFieldOnlyWhenPresent() {
        val refused = errorOf { Http.post("$base/s/404-unknown_proposal", "t", null) }
        assertEquals("unknown_proposal", refused.errorCode)
        assertEquals("odmowa", refused.message)
        // Without an `error` field the route is just not deployed: no domain code, raw text as message.
        val missing = errorOf { Http.get("$base/s/404", "t") }
        assertNull(missing.errorCode)
        assertEquals("nie ma", missing.message)
        assertFalse(missing.retryable)
        // workDelete takes only 404 + unknown_entry as done (see CompanionClientsTest); a bare 404 stays an error.
        assertEquals(404, errorOf { ServerApi("$base/s/404", "t").workDelete(7) }.code)
    }

    @Test fun plainHttpIsRefusedForPublicHostsOnly() {
        val e = errorOf { Http.requireSafeUrl("http://example.com/api") }
        assertEquals(400, e.code)
        // The refusal happens before any request: a client call fails the same way.
        assertEquals(400, errorOf { TodoistClient("t", "http://api.example.com").activeTasks() }.code)
        for (ok in listOf("https://example.com/x", "http://192.168.1.10/x", "http://nas.lan/x", "http://localhost:8080/x")) {
            assertEquals(ok, Http.requireSafeUrl(ok))
        }
    }
}
