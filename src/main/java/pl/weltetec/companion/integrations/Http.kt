/*
 * Wraps one shared OkHttp client so integrations can call JSON endpoints with an optional bearer
 * token. Each public verb first checks the URL with requireSafeUrl. It then hands a prepared
 * Request.Builder to exec, which adds headers, runs the call synchronously, turns non-2xx
 * responses into HttpError and parses the body with the lenient json instance. File uploads use a
 * separate, lazily built client with longer timeouts.
 */
package pl.weltetec.companion.integrations

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Wspólny klient HTTP (OkHttp + kotlinx.serialization json) dla integracji. */
object Http {
    /**
     * Lenient decoding skips unknown keys and accepts loosely formatted JSON, and
     * explicitNulls=false lets absent fields decode as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    fun get(url: String, bearer: String?): JsonElement =
        exec(Request.Builder().url(requireSafeUrl(url)).get(), bearer)

    fun post(url: String, bearer: String?, body: JsonElement?): JsonElement {
        // A null body becomes an empty request body that is still tagged as JSON.
        val b = body?.toString().orEmpty().toRequestBody(JSON_TYPE)
        return exec(Request.Builder().url(requireSafeUrl(url)).post(b), bearer)
    }

    fun put(url: String, bearer: String?, body: JsonElement): JsonElement =
        exec(Request.Builder().url(requireSafeUrl(url)).put(body.toString().toRequestBody(JSON_TYPE)), bearer)

    fun delete(url: String, bearer: String?): JsonElement =
        exec(Request.Builder().url(requireSafeUrl(url)).delete(), bearer)

    fun putFile(url: String, bearer: String?, file: File, mime: String, headers: Map<String, String>): JsonElement {
        val b = Request.Builder().url(requireSafeUrl(url)).put(file.asRequestBody(mime.toMediaType()))
        // Caller headers are added first, and exec then replaces them through header(): Accept is
        // always replaced, and Authorization is replaced when a bearer is given.
        for ((k, v) in headers) b.header(k, v)
        return exec(b, bearer, uploadMode = true)
    }

    /** Zwraca również nagłówki odpowiedzi. */
    fun getWithHeaders(url: String, bearer: String?): Pair<JsonElement, Headers> {
        var h: Headers? = null
        // The callback runs only after a successful status, so h is set whenever exec returns
        // normally; failures throw before it runs.
        val body = exec(Request.Builder().url(requireSafeUrl(url)).get(), bearer) { h = it }
        return body to (h ?: headersOf())
    }

    /** Bezpiecznik w warstwie klienta:
     *  akceptujemy
     *   - HTTPS, ALBO
     *   - HTTP, ale host NIE jest publiczny (RFC1918: 10/8, 192.168/16, 172.16/12;
     *     localhost / 127.0.0.1; .lan / .local / .home.arpa).
     *  Wszystko inne (publiczne http://...) jest odrzucane. */
    private val PRIVATE_HOST = Regex(
        "^(10\\.\\d+\\.\\d+\\.\\d+|192\\.168\\.\\d+\\.\\d+|172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+|" +
            "localhost|127\\.0\\.0\\.1|[a-z0-9.-]+\\.(lan|local|home\\.arpa))$"
    )

    fun requireSafeUrl(url: String): String {
        val u = URI(url)
        val scheme = u.scheme?.lowercase()
        if (scheme == "https") return url
        if (scheme == "http" && u.host != null) {
            val h = u.host.lowercase()
            if (PRIVATE_HOST.matches(h)) return url
        }
        throw HttpError(400, "Niebezpieczny adres (http poza LAN): ${u.host}")
    }

    private fun exec(
        builder: Request.Builder,
        bearer: String?,
        uploadMode: Boolean = false,
        onHeaders: ((Headers) -> Unit)? = null,
    ): JsonElement {
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        builder.header("Accept", "application/json")
        (if (uploadMode) uploadClient else client).newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read as text before the status check, so the same string serves both the
            // error message and the success parse.
            if (!resp.isSuccessful) {
                val err = runCatching {
                    json.parseToJsonElement(text) as? JsonObject
                }.getOrNull()
                // Uses the message field of a JSON object body, otherwise the first 200 characters
                // of the raw body, such as an HTML error page.
                val msg = err?.get("message")?.str() ?: text.take(200)
                throw HttpError(resp.code, msg, errorCode = err?.get("error")?.str())
            }
            onHeaders?.invoke(resp.headers)
            // An empty or whitespace-only body, as in a 204 response, yields JsonNull instead of a
            // parse exception.
            return if (text.isBlank()) JsonNull else json.parseToJsonElement(text)
        }
    }

    /** Klient dla dużych uploadów. */
    private val uploadClient: OkHttpClient by lazy {
        // newBuilder keeps the base client's connect timeout and shares its connection pool,
        // stretching only the read, write and overall call limits.
        client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .callTimeout(600, TimeUnit.SECONDS)
            .build()
    }
}
