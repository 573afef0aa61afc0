package pl.weltetec.companion.integrations

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pl.weltetec.companion.domain.GeminiBridge

/**
 * Calls the model through an OpenAI-compatible chat-completions endpoint. The request/response mapping lives in
 * [GeminiBridge].
 *
 * Endpoints are tried in [endpoints] order: the configured **primary**, then the **fallback**, then the server-side
 * relay route when a relay base and access token are configured. Any failure moves to the next endpoint; when all
 * fail, the first failure is thrown.
 */
class GeminiClient(
    private val primaryUrl: String,
    private val fallbackUrl: String = "",
    /** Bearer for the primary + fallback endpoints. Blank → sent unauthenticated. */
    private val apiKey: String? = null,
    /** Model id used in requests. */
    private val model: String = "gemini-3.8-flash-high",
    /** Server-side relay base. With an [weltetecToken] it is the last endpoint tried. Blank disables it. */
    private val weltetecUrl: String = "",
    /** The user's own access token — presented to the relay only. */
    private val weltetecToken: String? = null,
) {
    /** A reply plus the endpoint/round-trip that actually delivered it. */
    data class CallResult(
        val reply: GeminiBridge.Reply,
        val usedFallback: Boolean,
        val durationMs: Long,
        val sourceLabel: String = if (usedFallback) "zapasowy" else "główny",
    )

    /** Send [prompt] with [snapshot] and [history], trying each endpoint in order. */
    fun ask(snapshot: GeminiBridge.AppSnapshot, includeQuests: Boolean, history: List<GeminiBridge.Turn>, prompt: String): CallResult {
        val body = GeminiBridge.buildRequestBody(model, snapshot, includeQuests, history, prompt)
        val started = System.currentTimeMillis()
        val (raw, label) = postWithFallback(body)
        /**
         * Clamped to at least 1 ms so a same-millisecond round-trip never reports 0. It covers the
         * network call but not parsing.
         */
        val duration = (System.currentTimeMillis() - started).coerceAtLeast(1L)
        /**
         * Parsing runs after the fallback loop, so if parseResponse rejects a successful body, no
         * other endpoint is tried.
         */
        val reply = GeminiBridge.parseResponse(raw, snapshot.nowMs)
        /**
         * The relay also counts as usedFallback, since any label other than "główny" does.
         */
        return CallResult(reply, usedFallback = label != "główny", durationMs = duration, sourceLabel = label)
    }

    /** Summary of a smoke test (asks the model to reply "działa") — does not write anything anywhere. */
    fun ping(): String {
        val body = buildJsonObject {
            // Only ping substitutes the default for a blank model; ask sends model unchanged.
            put("model", model.ifBlank { "gemini-3.8-flash-high" })
            put("max_tokens", 16)
            putJsonArray("messages") {
                add(buildJsonObject { put("role", "user"); put("content", "Odpowiedz krótko po polsku jednym słowem: działa.") })
            }
        }
        val started = System.currentTimeMillis()
        val (raw, label) = postWithFallback(body)
        val duration = (System.currentTimeMillis() - started).coerceAtLeast(1L)
        val reply = GeminiBridge.parseResponse(raw, System.currentTimeMillis())
        // Prefer the model the backend actually reported over the configured id.
        val reported = reply.model ?: model.ifBlank { "gemini-3.8-flash-high" }
        // The reply text is cut to 60 characters to keep the summary short.
        return "🟢 Most działa ($label · $reported · $duration ms): ${reply.text.take(60)}"
    }

    /** The endpoints to try, in order: `(label, base URL, bearer?)`. */
    private fun endpoints(): List<Endpoint> = buildList {
        val primary = primaryUrl.trim()
        val fallback = fallbackUrl.trim()
        if (primary.isNotEmpty()) add(Endpoint("główny", primary, apiKey))
        // The comparison is case-insensitive and after trimming, so the same address is never
        // tried twice.
        if (fallback.isNotEmpty() && !fallback.equals(primary, ignoreCase = true)) {
            add(Endpoint("zapasowy", fallback, apiKey))
        }
        // Last resort: the server-side relay, authenticated with the user's own access token.
        val weltetecBase = weltetecUrl.trim().trimEnd('/')
        // A blank token disables the relay entirely; the relay never receives apiKey.
        val token = weltetecToken?.trim()?.takeIf { it.isNotEmpty() }
        if (weltetecBase.isNotEmpty() && token != null) {
            add(Endpoint("companion.example", "$weltetecBase/api/companion/gemini", token))
        }
    }

    /** Try each endpoint in order; return the first success with its label, otherwise throw the first failure. */
    private fun postWithFallback(body: JsonObject): Pair<JsonElement, String> {
        val endpoints = endpoints()
        if (endpoints.isEmpty()) {
            throw IllegalArgumentException("Brak adresu API Gemini (lub tokenu companion.example) — skonfiguruj most w zakładce Wrota / Portale.")
        }
        var first: Throwable? = null
        for (endpoint in endpoints) {
            try {
                // Any Throwable, including a JSON parse failure of a successful body, moves on to
                // the next endpoint.
                return postChat(endpoint.url, endpoint.token, body) to endpoint.label
            } catch (t: Throwable) {
                // A 404 from the relay route without an in-body error code means the route isn't deployed yet.
                val route404 = endpoint.label == "companion.example" && (t as? HttpError)?.let { it.code == 404 && it.errorCode == null } == true
                val surfaced = if (route404) HttpError(
                    404,
                    "Trasa /api/companion/gemini nie jest jeszcze wdrożona na companion.example — wpisz adres CLIProxyAPI (LAN/VPN) we Wrotach albo dołóż endpoint w afterlife.",
                ) else t
                // Only the earliest failure is kept, so a later relay error never hides why the
                // primary failed.
                if (first == null) first = surfaced
            }
        }
        // Never null here: the list is non-empty, and each iteration either returned or set first.
        throw first!!
    }

    /** POST the OpenAI-chat-completions body to one endpoint, authenticated with [bearer] when present. */
    private fun postChat(base: String, bearer: String?, body: JsonObject): JsonElement {
        val url = Http.requireSafeUrl(GeminiBridge.chatUrl(base))
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON_TYPE))
            .apply { bearer?.trim()?.takeIf { it.isNotEmpty() }?.let { header("Authorization", "Bearer $it") } }
            .build()
        llmClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-JSON error body yields null here, and the message falls back to the first
                // 200 characters of raw text.
                val err = runCatching { Http.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                // Prefer the nested `{"error":{"message":…}}` message, then a top-level `message`, then the raw text.
                val message = str(err?.get("error")?.let { get(it, "message") })
                    ?: str(err?.get("message"))
                    ?: text.take(200).ifBlank { "HTTP ${response.code}" }
                // Carry the in-body `error.code`, if any.
                val envelopeCode = str(err?.get("error")?.let { get(it, "code") })
                throw HttpError(response.code, message, envelopeCode)
            }
            // A blank success body is turned into an error so the loop falls through to the next
            // endpoint.
            if (text.isBlank()) throw HttpError(502, "Pusta odpowiedź z API Gemini.")
            return Http.json.parseToJsonElement(text)
        }
    }

    private data class Endpoint(val label: String, val url: String, val token: String?)

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * These limits apply per endpoint, so with all three configured a fully timing-out call
         * can take about 3 × 120 s = 360 s.
         */
        private val llmClient: OkHttpClient by lazy {
            Http.client.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .build()
        }
    }
}
