/*
 * Fetches infrastructure alerts and inventory over HTTP with a bearer-style token and turns the
 * JSON replies into domain objects. Each fetch builds a URL from the base, calls Http.get, and
 * hands the JSON to a parse function. Parsing is lenient: entries without an id are dropped, and
 * missing fields fall back to defaults or stay null. The parse functions and the access check sit
 * in the companion and need no client instance.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import pl.weltetec.companion.domain.InfraAlert
import pl.weltetec.companion.domain.InfraAlerts
import pl.weltetec.companion.domain.InfraEvent
import pl.weltetec.companion.domain.InfraInventory
import pl.weltetec.companion.domain.InfraItem
import pl.weltetec.companion.domain.InfraLevel

/**
 * Client for the infra module: /api/infra/alerts and /api/infra/inventory.
 */
class InfraApi(private val base: String, private val token: String) {

    /**
     * Trimming trailing slashes from the base keeps a base ending in "/" from producing a doubled
     * slash before the path.
     */
    fun alerts(): InfraAlerts =
        parseAlerts(Http.get("${base.trimEnd('/')}/api/infra/alerts", token))

    fun inventory(): InfraInventory =
        parseInventory(Http.get("${base.trimEnd('/')}/api/infra/inventory", token))

    companion object {
        /** True for HTTP 401, 403 and 404 responses. */
        fun isNoAccess(e: Throwable): Boolean = e is HttpError && e.code in setOf(401, 403, 404)

        // A missing or non-array "alerts" value gives an empty list rather than failing.
        fun parseAlerts(j: JsonElement): InfraAlerts {
            val arr = j.get("alerts") as? JsonArray ?: emptyList()
            val list = arr.mapNotNull { e ->
                val id = e.get("id").str() ?: return@mapNotNull null
                // An unparsable or missing level falls back to INFO, and a missing title falls
                // back to the id.
                InfraAlert(
                    id,
                    InfraLevel.parse(e.get("level").str()) ?: InfraLevel.INFO,
                    e.get("status").str(),
                    e.get("title").str() ?: id,
                    e.get("reason").str(),
                    e.get("kind").str(),
                    e.get("since").str(),
                    e.get("version").str(),
                    e.get("latestVersion").str(),
                )
            }
            // Each severity count is read from "counts" when present, otherwise recomputed from
            // the parsed list; for example, with no counts and two CRITICAL alerts, critical
            // becomes 2.
            val c = j.get("counts")
            return InfraAlerts(
                j.get("generatedAt").str(),
                c.get("critical").int() ?: list.count { it.level == InfraLevel.CRITICAL },
                c.get("warning").int() ?: list.count { it.level == InfraLevel.WARNING },
                c.get("info").int() ?: list.count { it.level == InfraLevel.INFO },
                list,
            )
        }

        fun parseInventory(j: JsonElement): InfraInventory {
            val arr = j.get("items") as? JsonArray ?: emptyList()
            val items = arr.mapNotNull { e ->
                val id = e.get("id").str() ?: return@mapNotNull null
                // A missing kind falls back to the literal "inne", and a missing name falls back
                // to the id.
                InfraItem(
                    id,
                    e.get("kind").str() ?: "inne",
                    e.get("name").str() ?: id,
                    e.get("os").str(),
                    e.get("version").str(),
                    e.get("latestVersion").str(),
                    e.get("pendingUpdates").int(),
                    e.get("status").str(),
                    e.get("reason").str(),
                    e.get("lastSeen").str(),
                )
            }
            // events may be either objects or bare strings — parse both variants.
            val events = (j.get("events") as? JsonArray ?: emptyList()).mapNotNull { e ->
                if (e !is JsonObject) {
                    // plain string: a summary without a known schema
                    val s = e.str() ?: return@mapNotNull null
                    InfraEvent(null, s, null)
                } else {
                    // The item label is the first present of name, title, item or itemId; an
                    // object with none of them is skipped.
                    val item = e["name"].str() ?: e["title"].str() ?: e["item"].str() ?: e["itemId"].str()
                    ?: return@mapNotNull null
                    val prev = e["from"].str() ?: e["oldVersion"].str() ?: e["oldStatus"].str()
                    val now = e["to"].str() ?: e["newVersion"].str() ?: e["newStatus"].str()
                    // Explicit text keys win; otherwise the type is used when neither old nor new
                    // value exists, else a transition is built with "?" for the missing side, e.g.
                    // from "1.2" alone gives "1.2 → ?".
                    val text = e["text"].str() ?: e["message"].str() ?: e["reason"].str() ?: e["change"].str()
                        ?: if (prev == null && now == null) e["type"].str()
                        else "${prev ?: "?"} → ${now ?: "?"}"
                    // The timestamp stays null when none of the four keys is present.
                    val at = e["at"].str() ?: e["timestamp"].str() ?: e["time"].str() ?: e["createdAt"].str()
                    InfraEvent(at, item, text)
                }
            }
            // Counts keep only entries whose value reads as an integer; a non-object "counts"
            // gives an empty map.
            val counts = j.get("counts").let { c ->
                if (c is JsonObject) c.entries.mapNotNull { (k, v) -> v.int()?.let { k to it } }.toMap()
                else emptyMap()
            }
            return InfraInventory(
                j.get("generatedAt").str(),
                counts,
                items,
                events,
            )
        }
    }
}
