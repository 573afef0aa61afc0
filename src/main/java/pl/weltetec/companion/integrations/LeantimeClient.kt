/*
 * Calls a Leantime JSON-RPC endpoint. Each request is wrapped in a JSON-RPC 2.0 envelope, posted
 * with the key, and either returns the result element or throws HttpError. openTickets maps the
 * array from tickets.getAll into Ticket values. markDone takes two round trips: it reads the
 * project's status labels, then patches the ticket with the chosen status.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Klient JSON-RPC Leantime (/api/jsonrpc). patchTicket ustawia status terminalny
 * (`statusType == DONE`) wprost.
 *
 * UWAGA: Leantime 'Ticket' obejmuje też milestone'y (type "milestone") — odfiltrowane.
 */
class LeantimeClient(private val url: String, private val key: String) {

    private fun rpc(method: String, params: JsonObject = JsonObject(emptyMap())): JsonElement? {
        val body = buildJsonObject {
            put("id", 1)
            put("jsonrpc", "2.0")
            put("method", method)
            put("params", params)
        }
        // An error object in the reply becomes HttpError 400 carrying its message, so callers get
        // an exception instead of a result.
        val res = Http.post("$url/api/jsonrpc", key, body)
        (get(res, "error") as? JsonObject)?.let { err ->
            throw HttpError(400, "Leantime $method: ${str(err["message"])}")
        }
        return get(res, "result")
    }

    /** Zadania (otwarte). Pomija milestone'y; plan_hours<=0 → null. */
    fun openTickets(): List<Ticket> {
        val params = buildJsonObject { putJsonObject("searchCriteria") {} }
        // A reply that is not an array, including a null result, gives an empty list rather than
        // an error.
        val raw = rpc("leantime.rpc.tickets.getAll", params) as? JsonArray ?: return emptyList()
        return raw.mapNotNull { el ->
            if (str(get(el, "type")) == "milestone") return@mapNotNull null
            // Entries without a numeric id are skipped.
            val id = str(get(el, "id"))?.toLongOrNull() ?: return@mapNotNull null
            // A due date that is blank or starts with 0000 becomes null. A missing project id
            // becomes 0. The headline is cut to 200 characters.
            Ticket(
                id = id,
                headline = (str(get(el, "headline")) ?: "").take(200),
                projectId = str(get(el, "projectId"))?.toLongOrNull() ?: 0L,
                projectName = str(get(el, "projectName")) ?: "",
                dueDate = str(get(el, "dateToFinish"))?.takeIf { it.isNotBlank() && !it.startsWith("0000") },
                planHours = str(get(el, "planHours"))?.toDoubleOrNull()?.takeIf { it > 0 },
                priority = str(get(el, "priority"))?.toIntOrNull(),
            )
        }
    }

    /** Status terminalny = statusType DONE, NIE id. Przy kilku statusach DONE wygrywa najniższy sortKey. */
    fun markDone(ticketId: Long, projectId: Long) {
        val params = buildJsonObject { put("projectId", projectId) }
        val labels = rpc("leantime.rpc.tickets.getStatusLabels", params) as? JsonObject
            ?: error("Leantime: brak statusów projektu")
        // Labels are keyed by status id. A DONE entry without a sortKey ranks as Int.MAX_VALUE, so
        // between one with sortKey 3 and one with none, 3 wins.
        val done = labels.entries
            .filter { str(get(it.value, "statusType")) == "DONE" }
            .minByOrNull { int(get(it.value, "sortKey")) ?: Int.MAX_VALUE }
            ?: error("Leantime: projekt nie ma statusu DONE")
        val patch = buildJsonObject {
            put("id", ticketId)
            // The label key is a string, and a non-numeric key makes toInt throw.
            putJsonObject("values") { put("status", done.key.toInt()) }
        }
        rpc("leantime.rpc.tickets.patchTicket", patch)
    }

    /**
     * Uses the same base URL as the API calls.
     */
    fun ticketUrl(id: Long) = "$url/tickets/showTicket/$id"

    data class Ticket(
        val id: Long,
        val headline: String,
        val projectId: Long,
        val projectName: String,
        val dueDate: String?,
        val planHours: Double?,
        val priority: Int?,
    )
}
