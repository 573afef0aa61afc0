/*
 * Shared base of the stand-in servers in stubs/ (plain in-memory stand-ins, not the real products):
 * the JDK's HttpServer on 127.0.0.1 at a free port, a bearer-token check (401 otherwise), JSON in
 * and out, and error bodies `{"message", "error"}` as the app's Http reads them. One handler thread,
 * so the state needs no locks beyond the @Synchronized entry points.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A stored record: the fields a stub was sent, plus the ones it adds (id, status, …). */
typealias Rec = MutableMap<String, JsonElement>

abstract class StubServer(private val token: String?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL, e.g. `http://127.0.0.1:41234`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Documents put with `PUT /_stub/<key>` (or set here): state the app only reads; each stub names its keys. */
    val seeds = ConcurrentHashMap<String, JsonElement>()

    class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val bytes: ByteArray) {
        val json: JsonObject by lazy {
            if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()) as JsonObject
        }
        fun header(name: String): String? = headers.getFirst(name)
    }

    /** A reply other than plain 200 JSON. */
    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap()) {
        constructor(json: JsonElement, headers: Map<String, String> = emptyMap(), code: Int = 200) :
            this(code, json.toString().toByteArray(), headers = headers)
    }

    /** Thrown by a handler: becomes `code` with `{"message", "error"}` (no `error` when null). */
    class Fail(val code: Int, val error: String?, message: String) : Exception(message)

    /** Returns JSON or what [js] takes (200), a [Reply], or null (204). Unknown routes throw [Fail]. */
    protected abstract fun route(c: Call): Any?

    /** Calls served without the token. */
    protected open fun public(c: Call) = false
    protected open fun authorized(c: Call) = token == null || c.header("Authorization") == "Bearer $token"
    protected open fun errorBody(f: Fail): JsonObject = obj("message" to f.message, "error" to f.error)

    fun start() {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)
    override fun close() = stop()

    @Synchronized
    private fun handle(ex: HttpExchange) = ex.use {
        val r = try {
            val u = ex.requestURI
            val query = u.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
            }
            val c = Call(ex.requestMethod, u.rawPath, query, ex.requestHeaders, ex.requestBody.readBytes())
            if (!public(c) && !authorized(c)) throw Fail(401, "unauthorized", "zły token")
            val reply = if (c.method == "PUT" && c.path.startsWith("/_stub/")) {
                seeds[c.path.removePrefix("/_stub/")] = Json.parseToJsonElement(c.bytes.decodeToString()); null
            } else route(c)
            when (reply) {
                null -> Reply(204, ByteArray(0))
                is Reply -> reply
                else -> Reply(js(reply))
            }
        } catch (f: Fail) {
            Reply(errorBody(f), code = f.code)
        } catch (e: Exception) {
            Reply(errorBody(Fail(400, "bad_request", e.toString())), code = 400)
        }
        r.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (r.body.isNotEmpty()) ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    /** Runs [block] with the path's groups when the call is `method` on a path matching [pattern]. */
    protected inline fun Call.on(method: String, pattern: String, block: (List<String>) -> Unit) {
        if (this.method == method) Regex(pattern).matchEntire(path)?.let { block(it.groupValues.drop(1)) }
    }

    protected fun notFound(c: Call): Nothing = throw Fail(404, null, "brak ${c.method} ${c.path}")

    // ---- JSON helpers ----

    protected fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is Iterable<*> -> JsonArray(v.map(::js))
        else -> error("no JSON for $v")
    }

    /** A JSON object of the pairs; null values are left out. */
    protected fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to js(it.second) })
    protected fun rec(vararg p: Pair<String, Any?>): Rec = obj(*p).toMutableMap()

    protected fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    protected fun JsonElement?.l(): Long? = s()?.toDoubleOrNull()?.toLong()
    protected fun JsonElement?.i(): Int? = l()?.toInt()
    protected fun JsonElement?.d(): Double? = s()?.toDoubleOrNull()
    protected fun JsonElement?.b(): Boolean? = s()?.toBooleanStrictOrNull()
    protected fun JsonElement?.o(): JsonObject? = this as? JsonObject
    protected fun JsonElement?.a(): List<JsonElement> = (this as? JsonArray).orEmpty()

    /** Epoch ms of an ISO instant / offset date-time / plain date (end of that day, UTC); null otherwise. */
    protected fun ms(s: String?): Long? = s?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(it).atTime(23, 59).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
    }
}
