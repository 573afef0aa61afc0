/*
 * Typed client for the Weltetec luneta and companion endpoints, where every URL is built from one
 * base address and every request sends the same token. Reads go through Http.get. Game state and
 * codes are mapped by hand into the nested data classes, while plan and alternatives are handed to
 * ServerParse with a timestamp. The luneta writes (task_check and code) post a JSON body tagged
 * with kind to one shared ingest path. The other companion calls post to their own paths and
 * return the raw response.
 */
package pl.weltetec.companion.integrations

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Typowany klient Weltetec kontraktu companion/luneta; call site'y nie znają ścieżek/kind/pól. */
class WeltetecClient(private val base: String, private val token: String) {

    // ---- Luneta: gry ----

    data class GameTask(
        val gameKey: String, val id: Int, val label: String, val period: String,
        val periodKey: String, val done: Boolean, val dueAt: String?, val priority: String?,
        val optional: Boolean = false,
    )

    data class GameCode(
        val id: Long, val code: String, val game: String,
        val expiresAt: String?, val source: String?, val redeemedByMe: Boolean
    )

    /**
     * Tasks without an integer id are dropped, and a missing or non-array tasks field gives an
     * empty list.
     */
    fun gameState(game: String): List<GameTask> {
        val s = Http.get("$base/api/luneta/state?game=${enc(game)}", token)
        /**
         * Reset times are read once per call and shared by all tasks as their fallback due time.
         */
        val resetAt = s.get("resetAt")
        val daily  = resetAt.get("daily").str()
        val weekly = resetAt.get("weekly").str()
        return (s.get("tasks") as? JsonArray).orEmpty().mapNotNull { t ->
            val id = t.get("id").int() ?: return@mapNotNull null
            // A task with no period counts as daily, so it also falls back to the daily reset
            // time.
            val period = t.get("period").str() ?: "daily"
            // The label falls back to the key and then to "?". A missing periodKey becomes an
            // empty string.
            GameTask(
                gameKey = game, id = id,
                label = t.get("label").str() ?: (t.get("key").str() ?: "?"),
                period = period, periodKey = t.get("periodKey").str().orEmpty(),
                done = t.get("done").bool() ?: false,
                // bez własnego terminu zadanie kończy się z resetem swojego okresu
                dueAt = t.get("eventEndsAt").str() ?: when (period) { "daily" -> daily; "weekly" -> weekly; else -> null },
                priority = t.get("priority").str(),
                optional = t.get("optional").bool() ?: false,
            )
        }
    }

    /**
     * The periodKey is sent exactly as given, so a task parsed without one reports an empty string
     * here.
     */
    fun taskCheck(clientId: String, game: String, taskId: Int, periodKey: String, done: Boolean) {
        val body = buildJsonObject {
            put("kind", "task_check"); put("clientId", clientId); put("game", game)
            put("taskId", taskId); put("periodKey", periodKey); put("done", done)
        }
        Http.post("$base/api/luneta/ingest", token, body)
    }

    /**
     * Entries without a code are skipped. A missing id becomes 0, and a missing game becomes the
     * requested game.
     */
    fun codes(game: String): List<GameCode> {
        val resp = Http.get("$base/api/luneta/codes?game=${enc(game)}", token)
        return (resp.get("codes") as? JsonArray).orEmpty().mapNotNull { c ->
            val code = c.get("code").str() ?: return@mapNotNull null
            GameCode(c.get("id").long() ?: 0L, code, c.get("game").str() ?: game,
                c.get("expiresAt").str(), c.get("source").str(), c.get("redeemedByMe").bool() ?: false)
        }
    }

    /**
     * This method always sends redeemed=true and has no way to clear a redemption.
     */
    fun codeRedeemed(clientId: String, game: String, code: String) {
        val body = buildJsonObject {
            put("kind", "code"); put("clientId", clientId); put("game", game)
            put("code", code); put("redeemed", true)
        }
        Http.post("$base/api/luneta/ingest", token, body)
    }

    // ---- companion: synchronizacja + usługi ----

    fun split(questUid: String, requestId: String, steps: List<Pair<String, Int>>): JsonElement? {
        // Each step pair becomes an object, so ("Draft", 15) is sent as
        // {"title":"Draft","estimateMin":15}.
        val body = buildJsonObject {
            put("questUid", questUid); put("requestId", requestId)
            put("steps", JsonArray(steps.map { (t, m) -> buildJsonObject { put("title", t); put("estimateMin", m) } }))
        }
        return Http.post("$base/api/companion/split", token, body)
    }

    fun hint(questUid: String, requestId: String, save: Boolean): JsonElement? =
        Http.post("$base/api/companion/hint", token,
            buildJsonObject { put("questUid", questUid); put("requestId", requestId); put("save", save) })

    /**
     * The payload is posted unchanged, with no kind or clientId added.
     */
    fun companionIngest(payload: JsonElement): JsonElement? =
        Http.post("$base/api/companion/ingest", token, payload)

    /**
     * The energy=low query is appended only when lowEnergy is set. Otherwise the URL has no query
     * string.
     */
    fun nowRaw(lowEnergy: Boolean): JsonElement? =
        Http.get("$base/api/companion/now${if (lowEnergy) "?energy=low" else ""}", token)

    /**
     * nowMs defaults to the current clock, and a caller can fix it.
     */
    fun now(lowEnergy: Boolean, nowMs: Long = System.currentTimeMillis()): ServerPlan =
        ServerParse.plan(nowRaw(lowEnergy), nowMs)

    fun alternatives(questUid: String, reason: String, nowMs: Long = System.currentTimeMillis()): Alternatives =
        ServerParse.alternatives(
            Http.get("$base/api/companion/alternatives?questUid=${enc(questUid)}&reason=${enc(reason)}", token),
            nowMs
        )

    /**
     * This uses form encoding, so "low energy" becomes "low+energy".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
