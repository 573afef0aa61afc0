/*
 * Wraps the companion server's HTTP endpoints in typed Kotlin calls, each with a fixed base URL
 * and token. Every method builds a URL or JSON body, sends it through Http, and turns the JSON
 * reply into domain or result objects. Required fields that are missing from a reply end in
 * HttpError 502, and malformed list entries are skipped. Uploading files is a two-step protocol:
 * first create the note or document, then PUT each file against the id that call returns.
 */
package pl.weltetec.companion.integrations

import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.WorkEntry
import pl.weltetec.companion.domain.WorkMonth
import pl.weltetec.companion.domain.WorkSummary

/**
 * Klient endpointów /api/companion: odkrywanie funkcji, zadania, postęp,
 * notatki i dokumenty z plikami, propozycje oraz wpisy pracy.
 */
class ServerApi(
    private val base: String,
    private val token: String,
) {
    /** GET /api/companion/capabilities. */
    fun capabilities(): Capabilities =
        Capabilities.parse(Http.get("$base/api/companion/capabilities", token))

    /**
     * POST /api/companion/items — utworzenie zadania z telefonu. Brak questUid
     * w odpowiedzi kończy się HttpError z code == 502.
     */
    fun createItem(
        clientId: String,
        text: String,
        dueAt: String?,
        project: String?,
        estimateMin: Int?,
        priority: Int,
        delegateToPartner: Boolean,
    ): CreatedPhoneQuest {
        // Optional arguments are left out of the body instead of being sent as JSON null, but
        // priority is always sent.
        val body = buildJsonObject {
            put("clientId", clientId)
            put("text", text)
            if (dueAt != null) put("dueAt", dueAt)
            if (project != null) put("project", project)
            if (estimateMin != null) put("estimateMin", estimateMin)
            put("priority", priority)
            // The delegateTo key is added only when delegateToPartner is true and is absent
            // otherwise.
            if (delegateToPartner) put("delegateTo", "")
        }
        val res = Http.post("$base/api/companion/items", token, body)
        // Only questUid is required. proposalId may be absent, and replayed falls back to false
        // when the reply omits it.
        return CreatedPhoneQuest(
            questUid = res["questUid"].str()
                ?: throw HttpError(502, "companion.example nie zwr\u00f3ci\u0142 questUid"),
            proposalId = res["proposalId"].long(),
            replayed = res["replayed"].bool() ?: false,
        )
    }

    /**
     * GET /api/companion/items?filter= — paginowane kursorem, najwyżej
     * `maxPages` stron po `limit` pozycji.
     */
    fun items(filter: String, now: Long, maxPages: Int = 5, limit: Int = 100): List<Quest> {
        // Items from every fetched page accumulate here in server order.
        val out = mutableListOf<Quest>()
        var cursor: String? = null
        var page = 0
        // A do-while loop always sends at least one request, even when maxPages is zero or
        // negative. With the defaults and a server that always returns nextCursor, it makes 5
        // requests and collects at most 500 items.
        do {
            val res = Http.get(
                "$base/api/companion/items?filter=${enc(filter)}&limit=$limit" +
                    (cursor?.let { "&cursor=${enc(it)}" } ?: ""),
                token,
            )
            (res["items"] as? JsonArray ?: emptyList()).forEach { out += ServerParse.quest(it, now) }
            // A missing nextCursor ends the pagination before maxPages is reached.
            cursor = res["nextCursor"].str()
            page++
        } while (cursor != null && page < maxPages)
        return out
    }

    /** GET /api/companion/progress. */
    fun progress(): Progress =
        Progress.parse(Http.get("$base/api/companion/progress", token))

    /**
     * POST /api/companion/inbox — zapis notatki; `files` to liczba plików
     * wysyłanych potem przez [inboxFile]. Zwraca serwerowe id notatki.
     */
    fun inboxCreate(
        clientId: String,
        category: String?,
        text: String,
        createdAt: String,
        questUid: String?,
        files: Int,
    ): Long {
        val body = buildJsonObject {
            put("clientId", clientId)
            if (category != null) put("category", category)
            put("text", text)
            put("createdAt", createdAt)
            if (questUid != null) put("questUid", questUid)
            // The file count is always sent, even when it is zero.
            put("files", files)
        }
        // A reply without a numeric id fails the call, so callers never get an id that cannot be
        // used with inboxFile.
        return Http.post("$base/api/companion/inbox", token, body)["id"].long()
            ?: throw HttpError(502, "companion.example nie zwr\u00f3ci\u0142 id notatki")
    }

    /** PUT pliku notatki po id z [inboxCreate]. */
    fun inboxFile(serverId: Long, clientFileId: String, file: File, name: String, mime: String) {
        // Call this only after inboxCreate has returned serverId. The name is URL-encoded so it
        // can travel in a header, while clientFileId goes raw. The reply is discarded.
        Http.putFile(
            "$base/api/companion/inbox/$serverId/files", token, file, mime,
            mapOf(
                "X-File-Name" to enc(name),
                "X-Client-File-Id" to clientFileId,
            ),
        )
    }

    /** POST /api/companion/documents — zapis dokumentu; jak [inboxCreate]. */
    fun documentCreate(
        clientId: String,
        kind: String,
        title: String,
        text: String,
        createdAt: String,
        files: Int,
        sendTo: String?,
    ): Long {
        // The body is the same as in inboxCreate, except that kind and title are required and
        // sendTo is optional.
        val body = buildJsonObject {
            put("clientId", clientId)
            put("kind", kind)
            put("title", title)
            put("text", text)
            put("createdAt", createdAt)
            put("files", files)
            if (sendTo != null) put("sendTo", sendTo)
        }
        // A missing id is handled the same way as in inboxCreate: HttpError 502.
        return Http.post("$base/api/companion/documents", token, body)["id"].long()
            ?: throw HttpError(502, "companion.example nie zwr\u00f3ci\u0142 id dokumentu")
    }

    /** PUT pliku do dokumentu; zwraca status pliku z odpowiedzi. */
    fun documentFile(
        serverId: Long,
        clientFileId: String,
        file: File,
        name: String,
        mime: String,
    ): String? = Http.putFile(
        "$base/api/companion/documents/$serverId/files", token, file, mime,
        mapOf(
            "X-File-Name" to enc(name),
            "X-Client-File-Id" to clientFileId,
        ),
    )["status"].str()

    /**
     * GET /api/companion/inbox — statusy przyjęcia notatek, opcjonalnie od
     * chwili `since`. Pozycje bez clientId są pomijane.
     */
    fun inboxStatus(sinceIso: String?): List<InboxStatus> {
        // The since parameter is added only for a non-null sinceIso, and its value is encoded.
        val query = sinceIso?.let { "?since=${enc(it)}" }.orEmpty()
        return (Http.get("$base/api/companion/inbox$query", token)["items"] as? JsonArray ?: emptyList()).mapNotNull {
            // Entries without a clientId cannot be matched to a local note, so they are dropped. A
            // missing id becomes 0, and a missing status becomes "new".
            val clientId = it["clientId"].str() ?: return@mapNotNull null
            InboxStatus(
                clientId = clientId,
                id = it["id"].long() ?: 0,
                status = it["status"].str() ?: "new",
                questUid = it["questUid"].str(),
            )
        }
    }

    /** GET /api/companion/proposals — propozycje przychodzące i wychodzące. */
    fun proposals(): Proposals {
        // Each direction is parsed on its own. A missing array gives an empty list, and entries
        // that Proposal.parse rejects are dropped.
        val res = Http.get("$base/api/companion/proposals", token)
        return Proposals(
            incoming = (res["incoming"] as? JsonArray ?: emptyList()).mapNotNull(Proposal::parse),
            outgoing = (res["outgoing"] as? JsonArray ?: emptyList()).mapNotNull(Proposal::parse),
        )
    }

    /**
     * This answers a proposal by its numeric id. The reply body is ignored, so success means only
     * that Http.post did not throw.
     */
    fun respond(id: Long, decision: String) {
        val body = buildJsonObject { put("proposalId", id); put("decision", decision) }
        Http.post("$base/api/companion/proposals", token, body)
    }

    /**
     * Agent-task proposals use a string id. The result is the title nested under task in the
     * reply.
     */
    fun agentTaskDecision(proposalId: String, decision: String): String? {
        val body = buildJsonObject { put("proposalId", proposalId); put("decision", decision) }
        return Http.post("$base/api/companion/agent-task-proposals", token, body)["task"]["title"].str()
    }

    /**
     * The caller-built body is posted unchanged, and the reply is ignored.
     */
    fun lifeDay(body: JsonObject) { Http.post("$base/api/companion/life", token, body) }

    /**
     * POST /api/companion/work — wpis dnia pracy; pusta notatka jest pomijana.
     * Zwraca serwerowe id wpisu.
     */
    fun workLog(
        clientId: String,
        workplaceId: String,
        date: LocalDate,
        minutes: Int?,
        km: Double?,
        note: String?,
    ): Long {
        val body = buildJsonObject {
            put("clientId", clientId)
            put("workplaceId", workplaceId)
            // LocalDate.toString gives the ISO-8601 year-month-day form.
            put("date", date.toString())
            if (minutes != null) put("minutes", minutes)
            if (km != null) put("km", km)
            // A blank note, such as one made only of spaces, is treated like no note and is
            // omitted.
            if (note != null && note.isNotBlank()) put("note", note)
        }
        return Http.post("$base/api/companion/work", token, body)["id"].long()
            ?: throw HttpError(502, "companion.example nie zwr\u00f3ci\u0142 id wpisu pracy")
    }

    /** GET /api/companion/work?month=YYYY-MM — wpisy miesiąca + sumy per biuro. */
    fun workMonth(month: YearMonth): WorkMonth {
        // YearMonth.toString gives the YYYY-MM form, which needs no encoding.
        val res = Http.get("$base/api/companion/work?month=$month", token)
        // If the reply's month is missing or cannot be parsed, the requested month is used
        // instead.
        return WorkMonth(
            month = res["month"].str()?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: month,
            entries = (res["entries"] as? JsonArray ?: emptyList()).mapNotNull {
                // An entry is dropped when id, workplaceId or date is missing or the date cannot
                // be parsed. clientId defaults to empty, km is read as a string and parsed to a
                // double, and a blank note becomes null.
                WorkEntry(
                    id = it["id"].long() ?: return@mapNotNull null,
                    clientId = it["clientId"].str().orEmpty(),
                    workplaceId = it["workplaceId"].str() ?: return@mapNotNull null,
                    date = runCatching { LocalDate.parse(it["date"].str() ?: return@mapNotNull null) }
                        .getOrNull() ?: return@mapNotNull null,
                    minutes = it["minutes"].int(),
                    km = it["km"].str()?.toDoubleOrNull(),
                    note = it["note"].str().orEmpty().ifBlank { null },
                )
            },
            summary = (res["summary"] as? JsonArray ?: emptyList()).mapNotNull {
                // Only workplaceId is required. Missing counts default to zero, and km is parsed
                // from a string just as it is for entries.
                WorkSummary(
                    workplaceId = it["workplaceId"].str() ?: return@mapNotNull null,
                    days = it["days"].int() ?: 0,
                    minutes = it["minutes"].int() ?: 0,
                    km = it["km"].str()?.toDoubleOrNull() ?: 0.0,
                )
            },
        )
    }

    /**
     * DELETE /api/companion/work/{id} — usuwa wpis. Brak wpisu (404
     * unknown_entry) traktowany jest jak sukces.
     */
    fun workDelete(id: Long) {
        // Deleting is idempotent: if the entry was already removed on the server, the call still
        // completes normally.
        try {
            Http.delete("$base/api/companion/work/$id", token)
        } catch (e: HttpError) {
            // Only the pair 404 plus unknown_entry is swallowed. A 404 with another errorCode, or
            // any other status, is rethrown.
            if (e.code != 404 || e.errorCode != "unknown_entry") throw e
        }
    }

    /**
     * This is form encoding, so a space becomes '+', not %20.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
