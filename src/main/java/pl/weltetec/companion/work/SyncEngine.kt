/*
 * Sends the app's queued outbox entries to the server and to external task trackers, refreshes
 * cached server data, and runs on-demand server requests. Each source's latest result is published
 * as a Status in one StateFlow map. syncNetwork (SyncNetwork.kt) runs flushOutbox, refreshPlan and
 * then the task sources, Luneta and game codes. flushOutbox
 * passes each ready entry to deliver, then reads the HttpError to decide whether the entry is
 * sent, refused, expired or kept for retry. refreshServerExtras stores server capabilities in
 * ServerCache, and deliver checks those cached capabilities before any feature-gated call. The
 * on-demand calls run the top-level functions beside this file on the IO dispatcher.
 */
package pl.weltetec.companion.work

import android.content.Context
import java.time.Instant
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import pl.weltetec.companion.data.OutboxTarget
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.WorkMonth
import pl.weltetec.companion.integrations.Alternatives
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.Capabilities
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.integrations.HttpError
import pl.weltetec.companion.integrations.LeantimeClient
import pl.weltetec.companion.integrations.ServerApi
import pl.weltetec.companion.integrations.TodoistClient
import pl.weltetec.companion.integrations.VikunjaClient
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.app

/**
 * Orkiestrator synchronizacji. Dla każdego źródła osobny status (sukces/błąd,
 * czas, komunikat).
 */
object SyncEngine {

    /**
     * One attempt's outcome for a named source. report keys the map by this name, so a new attempt
     * replaces the previous status for the same source.
     */
    data class Status(
        val source: String,
        val ok: Boolean,
        val at: Long,        // ms, czas ostatniej próby
        val text: String,    // komunikat zwrotny / błąd
    )

    /**
     * Result of split or hint: steps are (text, integer) pairs. message is null on success. saved
     * is true only when split reached the server; hint always returns false.
     */
    data class StepsResult(
        val steps: List<Pair<String, Int>>,
        val message: String?,
        val saved: Boolean,
    )

    /**
     * The whole map is swapped on every report rather than mutated in place, so each report
     * assigns a new value to the StateFlow.
     */
    private val _status = MutableStateFlow<Map<String, Status>>(emptyMap())
    val status: StateFlow<Map<String, Status>> = _status

    /**
     * Map `+` builds a new map in which this source's key is overwritten. The timestamp is the
     * current wall-clock time in milliseconds.
     */
    internal fun report(source: String, ok: Boolean, text: String) {
        _status.value = _status.value + (
            source to Status(source, ok, System.currentTimeMillis(), text))
    }

    /** Sync sieciowy: wysyła kolejkę, odświeża plan, potem źródła zadań, Luneta i kody gier. */
    suspend fun syncNetwork(ctx: Context) = withContext(Dispatchers.IO) {
        // Queued changes go out before the refresh, so the inbox statuses fetched next already
        // reflect entries sent in this pass (SyncNetwork.kt).
        pl.weltetec.companion.work.syncNetwork(ctx)
    }

    /** Plan z serwera do PlanCache, razem z dodatkami serwera (SyncEngineRefreshPlan.kt). */
    suspend fun refreshPlan(ctx: Context) = withContext(Dispatchers.IO) {
        pl.weltetec.companion.work.refreshPlan(ctx)
    }

    /** Funkcje serwera, postęp, propozycje i statusy skrzynki. */
    internal suspend fun refreshServerExtras(ctx: Context, token: String) {
        val app = ctx.app
        // A fresh client per call picks up the current URL from prefs, so a changed server address
        // takes effect on the next refresh.
        val api = ServerApi(app.settings.prefs.value.weltetecUrl, token)
        // A 404 with no domain error code means the server lacks API v2, and the refresh continues
        // with unknown capabilities. Any other failure ends the refresh, with the cache and status
        // untouched.
        val caps = try {
            api.capabilities()
        } catch (e: HttpError) {
            // 404 bez kodu domenowego: serwer jeszcze bez API v2
            if (e.code != 404 || e.errorCode != null) return
            Capabilities(known = false)
        } catch (e: Throwable) {
            return
        }
        // Capabilities are stored before the feature checks, including the unknown set, so later
        // deliveries see features as absent.
        ServerCache.storeCaps(ctx, caps)
        if (caps.has("progress")) {
            // runCatching drops a progress failure so the proposal and inbox steps still run.
            runCatching { ServerCache.storeProgress(ctx, api.progress()) }
        }
        if (caps.has("delegateProposals")) {
            runCatching {
                val proposals = api.proposals()
                ServerCache.storeProposals(ctx, proposals.incoming, proposals.outgoing)
            }
        } else {
            // Without the feature both proposal lists are cleared, so earlier proposals do not
            // linger in the cache.
            ServerCache.storeProposals(ctx, emptyList(), emptyList())
        }
        if (caps.has("inbox")) {
            runCatching {
                // The stored mark is in milliseconds. Zero or less means no previous fetch and
                // gives a null since; otherwise it is sent as an ISO-8601 instant string.
                val since = app.settings.mark("inbox").takeIf { it > 0L }
                    ?.let { Instant.ofEpochMilli(it).toString() }
                // Each returned status is written to the local note that has the matching client
                // id. The new mark is the time the request went out, so later changes come next.
                val askedAt = System.currentTimeMillis()
                for (status in api.inboxStatus(since)) {
                    app.db.notes().setServerStatus(status.clientId, status.status)
                }
                // The mark advances only after every status is applied. If any step throws,
                // runCatching drops the error and the next refresh asks for the same window again.
                app.settings.setMark("inbox", askedAt)
            }
        }
        // ok follows caps.known. For example, features {"progress","inbox"} and no actions give
        // "funkcje: inbox, progress", with the action part omitted.
        report("serwer.example API v2", caps.known,
            if (caps.known) {
                "funkcje: " + caps.features.sorted().joinToString() +
                    (if (caps.actions.isNotEmpty()) " · akcje: " + caps.actions.sorted().joinToString() else "")
            } else {
                "serwer jeszcze bez API v2 — kolejka czeka"
            })
    }

    /** Miesiąc pracy z serwera; null bez tokenu, bez funkcji workLog albo po błędzie. */
    suspend fun workMonth(ctx: Context, month: YearMonth): WorkMonth? =
        withContext(Dispatchers.IO) { fetchWorkMonth(ctx, month) }

    /** Zaciąga zaległości od razu, poza zwykłym cyklem. */
    suspend fun pullOverdue(ctx: Context): String =
        withContext(Dispatchers.IO) { pl.weltetec.companion.work.pullOverdue(ctx) }

    /** Na żądanie: alternatywy dla zadania; null = brak odpowiedzi serwera. */
    suspend fun alternatives(ctx: Context, questUid: String, reason: String): Alternatives? =
        withContext(Dispatchers.IO) { fetchAlternatives(ctx, questUid, reason) }

    /** Rozbija zadanie na kroki. */
    suspend fun split(ctx: Context, questUid: String, steps: List<Pair<String, Int>>): StepsResult =
        withContext(Dispatchers.IO) { splitSteps(ctx, steps, questUid) }

    /** Podpowiedź kroków z serwera. */
    suspend fun hint(ctx: Context, questUid: String): StepsResult =
        withContext(Dispatchers.IO) { fetchHint(ctx, questUid) }

    /** Komunikat dla użytkownika po nieudanym rozbiciu lub podpowiedzi. */
    internal fun stepsError(t: Throwable): String {
        // Any non-HTTP throwable is reported as a connectivity problem.
        val h = t as? HttpError ?: return "Brak zasięgu — spróbuj, gdy będzie sieć."
        return when {
            // Cases are checked in order. A 404 with a domain error code falls to the else branch.
            // Any code of 500 or above, e.g. 500 or 503, gives the same "server not responding"
            // text.
            h.code == 404 && h.errorCode == null -> "Jeszcze niedostępne na serwerze."
            h.code == 401 -> "Token nieważny — utwórz nowy na serwer.example/luneta."
            h.code == 403 -> h.message ?: "Tylko dla właściciela."
            h.code == 429 -> "Dzienny limit podpowiedzi wyczerpany."
            h.code >= 500 -> "Serwer teraz nie odpowiada — spróbuj później."
            else -> h.message ?: "Odmowa serwera (${h.code})."
        }
    }

    /** Lokalny krok; błąd wraca jako wynik. */
    suspend fun tickLocal(ctx: Context): Result<Unit> = withContext(Dispatchers.IO) {
        // The outcome, including a thrown exception, comes back as a Result instead of
        // propagating.
        runCatching { tickLocalWork(ctx).getOrThrow() }
    }

    suspend fun enqueueUsageAggregate(ctx: Context, day: String, rows: List<pl.weltetec.companion.data.UsageEntity>) {
        val app = ctx.app
        // Nothing is queued when upload is disabled in prefs or there are no rows.
        if (!app.settings.prefs.value.usageUpload || rows.isEmpty()) return
        // The payload is {day, buckets:[{category, minutes}…]}, queued for the WELTETEC_COMPANION
        // target. flushOutbox expires such entries after 29 days, and deliver wraps them in an
        // ingest envelope.
        app.repo.enqueue(OutboxTarget.WELTETEC_COMPANION, "usage", buildJsonObject {
            put("day", day)
            putJsonArray("buckets") {
                rows.forEach { e ->
                    add(buildJsonObject {
                        put("category", e.category)
                        put("minutes", e.minutes)
                    })
                }
            }
        })
    }

    /**
     * Returns early on an empty queue without reporting, so the Outbox status keeps its previous
     * value.
     */
    suspend fun flushOutbox(ctx: Context) {
        val app = ctx.app
        val pending = app.repo.outboxReady()
        if (pending.isEmpty()) return

        // These counters feed the summary status. Entries that are skipped or expired are not
        // counted.
        var sent = 0; var refused = 0; var failed = 0
        var lastError: String? = null
        // now is taken once, so every entry in this pass is aged against the same instant.
        val now = System.currentTimeMillis()
        // Jeden brak autoryzacji zatrzymuje resztę tego samego celu — kolejne
        // wywołania dałyby identyczny efekt.
        val authBlocked = mutableSetOf<OutboxTarget>()

        for (entry in pending) {
            // A target blocked by a 401/403 earlier in this pass is skipped for the rest of the
            // pass; its entries are left as they are.
            if (entry.target in authBlocked) continue
            // zdarzenia towarzysza starsze niż 29 dni wygasają
            if (entry.target == OutboxTarget.WELTETEC_COMPANION && now - entry.createdAt > 2_505_600_000L) {
                app.repo.outboxExpired(entry); continue
            }
            try {
                deliver(ctx, entry)
                // An entry is marked done only when deliver returns without throwing. deliver's
                // early returns, such as a deleted note, count as sent.
                app.repo.outboxDone(entry.id); sent++
            } catch (e: Throwable) {
                val err = e as? HttpError
                // Only the most recent error message is kept, so the summary shows the last
                // failure of the pass.
                lastError = e.message
                // odmowa serwera dla zdarzenia towarzysza: wpis odrzucony, bez ponawiania
                if (entry.target == OutboxTarget.WELTETEC_COMPANION && err != null && isRefusal(err)) {
                    app.repo.refused(entry, err.message ?: "odmowa"); refused++
                    continue
                }
                failed++
                // 404 bez kodu domenowego: jeszcze nie wdrożone — wpis czeka
                val notDeployed = err?.code == 404 && err.errorCode == null
                // A non-HTTP throwable defaults to retryable. A 404 without a domain code is
                // always kept for retry, whatever retryable says.
                val retry = notDeployed || (err?.retryable ?: true)
                // A 401 or 403 keeps the entry queued and blocks its target for the rest of this
                // pass.
                val blockTarget = err?.code == 401 || err?.code == 403
                // The last argument is true when the entry is retryable or its target is blocked
                // by auth.
                app.repo.outboxFail(entry, e.message ?: e.javaClass.simpleName, retry || blockTarget)
                // trwały błąd dokumentu trafia do statusu notatki
                if (entry.kind.startsWith("doc.") && !retry && !blockTarget) runCatching {
                    val payload = Http.json.parseToJsonElement(entry.payloadJson).jsonObject
                    // doc.create payloads carry clientId and doc.file payloads carry docClientId.
                    // If both are absent, `!!` throws and runCatching drops the error.
                    val clientId = (payload["clientId"] ?: payload["docClientId"])!!.jsonPrimitive.content
                    // The error text is cut to 80 characters.
                    app.db.notes().setServerStatus(clientId,
                        "error: " + (e.message ?: "odmowa").take(80))
                }
                // The target is blocked only after this entry has been recorded as failed.
                if (blockTarget) authBlocked += entry.target
            }
        }

        // Refusals do not make the status fail. For example, 3 sent, 1 refused and 2 failed with
        // last error "timeout" give "wysłane 3, odrzucone 1, czeka 2 — timeout", with ok false.
        val detail = lastError?.let { " — $it" } ?: ""
        report("Outbox", failed == 0, "wysłane $sent, odrzucone $refused, czeka $failed$detail")
    }

    /**
     * 400, 409 and 422 always count as refusals. A 404 counts only with a domain error code. Auth,
     * rate-limit and 5xx codes never do.
     */
    internal fun isRefusal(e: HttpError): Boolean = when (e.code) {
        400, 409, 422 -> true
        // 404 z kodem domenowym = serwer odebrał żądanie i odmówił
        404 -> e.errorCode != null
        else -> false
    }

    /**
     * Reports the block's returned text as a success, or the error message (or class name) as a
     * failure, and returns which happened.
     */
    internal suspend fun runSource(name: String, block: suspend () -> String): Boolean =
        try {
            report(name, true, block())
            true
        } catch (t: Throwable) {
            report(name, false, t.message ?: t.javaClass.simpleName)
            false
        }

    /** Dostarcza jeden wpis kolejki do jego celu. */
    private suspend fun deliver(ctx: Context, entry: pl.weltetec.companion.data.OutboxEntity) {
        // Failure is signalled only by throwing. A normal return makes flushOutbox mark the entry
        // done.
        val app = ctx.app
        val prefs = app.settings.prefs.value
        // A payload that is not a JSON object fails this cast, and flushOutbox counts the non-HTTP
        // error as retryable.
        val p = Http.json.parseToJsonElement(entry.payloadJson) as JsonObject
        // Reads a required field as text. A missing key throws through `!!`, which fails the
        // delivery.
        fun s(k: String) = p[k]!!.jsonPrimitive.content

        when (entry.target) {
            OutboxTarget.TODOIST -> {
                // A missing token is raised as an HttpError 503 carrying the reason.
                val token = app.secrets.get(SecretStore.Key.TODOIST_TOKEN)
                    ?: throw HttpError(503, "brak tokenu Todoist")
                val client = TodoistClient(token)
                // Unmatched kinds fall through without a call, so such entries are marked done.
                when (entry.kind) {
                    "todoist.create" -> {
                        // Priority defaults to 1. The optional label becomes a one-element list,
                        // or an empty list when absent.
                        val id = client.create(
                            content = s("content"),
                            priority = p["priority"]?.jsonPrimitive?.int ?: 1,
                            dueDatetime = p["dueDatetime"]?.jsonPrimitive?.content,
                            durationMin = p["durationMin"]?.jsonPrimitive?.int,
                            labels = listOfNotNull(p["label"]?.jsonPrimitive?.content),
                        )
                        // The returned id and a web URL built from it are stored on the quest as
                        // its external link.
                        app.repo.setExternalId(s("questUid"), Source.TODOIST, id,
                            "https://app.todoist.com/app/task/$id")
                    }
                    "todoist.close" -> client.close(s("id"))
                    "todoist.reopen" -> client.reopen(s("id"))
                }
            }
            OutboxTarget.LEANTIME -> {
                val key = app.secrets.get(SecretStore.Key.LEANTIME_KEY)
                    ?: throw HttpError(503, "brak klucza Leantime")
                // ticketId and projectId must parse as Long; otherwise NumberFormatException fails
                // the delivery.
                LeantimeClient(prefs.leantimeUrl, key)
                    .markDone(s("ticketId").toLong(), s("projectId").toLong())
            }
            OutboxTarget.VIKUNJA -> {
                val token = app.secrets.get(SecretStore.Key.VIKUNJA_TOKEN)
                    ?: throw HttpError(503, "brak tokenu Vikunji")
                val client = VikunjaClient(prefs.vikunjaUrl, token)
                when (entry.kind) {
                    "vikunja.create" -> {
                        // Tworzy tylko, gdy zadanie nie ma jeszcze zewnętrznego identyfikatora.
                        if (app.repo.externalIdOf(s("questUid")) == null) {
                            val name = Category.byKey(p["category"]?.jsonPrimitive?.content)
                                ?.let { Category.projectName(it, prefs.categoryProjects) }
                            // The project is chosen in order: the project matching the category's
                            // mapped name, then the configured inbox id if above 0, then the
                            // tracker's default. For example, no category, id 0 and no default
                            // give the HttpError 400.
                            val inbox = name?.let { VikunjaClient.projectFor(client.projects(), it) }
                                ?: prefs.vikunjaInboxProjectId.takeIf { it > 0 }
                                ?: client.defaultProjectId()
                                ?: throw HttpError(400,
                                    "Vikunja: ustaw projekt skrzynki we Wrotach albo domyślny projekt w Vikunji")
                            // An unparseable or missing repeatAfter gives no repeat. Otherwise the
                            // pair is (interval, mode), with mode defaulting to 0.
                            val repeatAfter = p["repeatAfter"]?.jsonPrimitive?.content?.toLongOrNull()
                            val repeat = repeatAfter?.let {
                                it to (p["repeatMode"]?.jsonPrimitive?.int ?: 0)
                            }
                            val id = client.create(inbox, s("title"), p["dueAt"]?.jsonPrimitive?.content,
                                p["priority"]?.jsonPrimitive?.int ?: 1, repeat)
                            // The numeric id is stored as text along with the client-built task
                            // URL.
                            app.repo.setExternalId(s("questUid"), Source.VIKUNJA, id.toString(),
                                client.taskUrl(id))
                        }
                    }
                    "vikunja.done" -> client.setDone(s("id").toLong(), true)
                    "vikunja.reopen" -> client.setDone(s("id").toLong(), false)
                    "vikunja.due" -> client.setDue(s("id").toLong(), p["dueAt"]?.jsonPrimitive?.content)
                    "vikunja.repeat" -> client.setRepeat(s("id").toLong(), s("after").toLong(),
                        p["mode"]?.jsonPrimitive?.int ?: 0)
                }
            }
            OutboxTarget.WELTETEC_API -> {
                val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
                    ?: throw HttpError(503, "brak tokenu serwer.example")
                val api = ServerApi(prefs.weltetecUrl, token)
                // Funkcje serwera z ostatniego odczytu; czego brak, tego nie wołamy.
                val caps = ServerCache.state.value.caps
                // A missing feature is raised as a 404 HttpError before any request is sent.
                fun need(feature: String) {
                    if (!caps.has(feature)) throw HttpError(404,
                        "serwer.example jeszcze bez „$feature” (API v2)")
                }
                val notes = app.db.notes()
                when (entry.kind) {
                    "items.create" -> {
                        need("delegateOnCreate")
                        // The client id comes from the queue entry, not the payload, and
                        // delegation is always requested.
                        api.createItem(
                            clientId = entry.clientId, text = s("text"),
                            dueAt = p["dueAt"]?.jsonPrimitive?.content,
                            project = p["project"]?.jsonPrimitive?.content,
                            estimateMin = p["estimateMin"]?.jsonPrimitive?.int,
                            priority = p["priority"]?.jsonPrimitive?.int ?: 1,
                            delegateToPartner = true,
                        )
                    }
                    "work.log" -> {
                        need("workLog")
                        api.workLog(
                            clientId = s("clientId"), workplaceId = s("workplaceId"),
                            date = java.time.LocalDate.parse(s("date")),
                            minutes = p["minutes"]?.jsonPrimitive?.int,
                            km = p["km"]?.jsonPrimitive?.content?.toDoubleOrNull(),
                            note = p["note"]?.jsonPrimitive?.content,
                        )
                    }
                    "work.delete" -> {
                        need("workLog")
                        api.workDelete(s("id").toLong())
                    }
                    "life.day" -> {
                        need("life")
                        // The whole payload object is forwarded unchanged.
                        api.lifeDay(p)
                    }
                    "inbox.note" -> {
                        need("inbox")
                        // The return counts as sent, so the entry leaves the queue.
                        val n = notes.byClientId(s("clientId")) ?: return   // usunięta lokalnie — nie ma czego wysyłać
                        // Only the file count goes with the note. The files themselves travel as
                        // separate inbox.file entries.
                        val files = notes.files(n.id)
                        val created = api.inboxCreate(
                            clientId = s("clientId"), category = n.category, text = n.text,
                            createdAt = Instant.ofEpochMilli(n.at).toString(),
                            questUid = n.questUid, files = files.size,
                        )
                        // The existing server status is kept, defaulting to "new".
                        notes.setServer(n.id, created, n.serverStatus ?: "new")
                    }
                    "inbox.file" -> {
                        need("inboxFiles")
                        val n = notes.byClientId(s("noteClientId")) ?: return
                        // notatka jeszcze bez identyfikatora serwera — ponów za chwilę
                        val sid = n.serverId
                            ?: throw HttpError(425, "notatka jeszcze nie na serwerze")
                        val fileId = s("fileId").toLong()
                        val att = notes.file(fileId) ?: return
                        // An attachment already uploaded completes without a second upload.
                        if (att.uploaded) return
                        // limit serwera sprawdzany przed wysłaniem
                        val limit = caps.inboxFileMaxBytes
                        // A limit of 0 or less disables the check. For example, limit 10_000_000
                        // and a 12_000_000-byte file give a 413 with no request.
                        if (limit > 0 && att.sizeBytes > limit) throw HttpError(413,
                            "plik ${att.name} większy niż limit serwera")
                        api.inboxFile(
                            serverId = sid, clientFileId = s("noteClientId") + ":" + att.id,
                            file = NotesStore.fileOf(ctx, att), name = att.name, mime = att.mime,
                        )
                        notes.markUploaded(att.id)
                    }
                    "doc.create" -> {
                        need("documents")
                        val n = notes.byClientId(s("clientId")) ?: return   // usunięty lokalnie — nie ma czego wysłać
                        // Sending to an addressee also needs the documentMail feature.
                        if (n.sendTo != null) need("documentMail")
                        val kind = pl.weltetec.companion.domain.DocKind.byKey(n.docKind)
                            ?: pl.weltetec.companion.domain.DocKind.OTHER
                        // temat z części tekstu po myślniku, o ile niepusta
                        val subject = pl.weltetec.companion.domain.Documents.subject(
                            kind, n.text.substringAfter(" — ", "").ifBlank { null })
                        val serverId = api.documentCreate(
                            clientId = s("clientId"), kind = kind.key, title = subject,
                            text = n.text, createdAt = Instant.ofEpochMilli(n.at).toString(),
                            files = app.repo.documentFiles(notes.files(n.id)).size, sendTo = n.sendTo,
                        )
                        // z adresatem dokument czeka na pliki, bez niego jest od razu zapisany
                        notes.setServer(n.id, serverId, if (n.sendTo != null) "uploading" else "stored")
                    }
                    "doc.file" -> {
                        need("documents")
                        val n = notes.byClientId(s("docClientId")) ?: return
                        // dokument jeszcze bez identyfikatora serwera — ponów za chwilę
                        val sid = n.serverId
                            ?: throw HttpError(425, "dokument jeszcze nie na serwerze")
                        val fileId = s("fileId").toLong()
                        val att = notes.file(fileId) ?: return
                        if (att.uploaded) return
                        val limit = caps.inboxFileMaxBytes
                        if (limit > 0 && att.sizeBytes > limit) throw HttpError(413,
                            "plik ${att.name} większy niż limit serwera")
                        // documentFile may return a new document status. When it returns null, the
                        // stored status stays.
                        val status = api.documentFile(
                            serverId = sid, clientFileId = s("docClientId") + ":" + att.id,
                            file = NotesStore.fileOf(ctx, att), name = att.name, mime = att.mime,
                        )
                        notes.markUploaded(att.id)
                        if (status != null) notes.setServer(n.id, sid, status)
                    }
                    else -> {}
                }
            }
            OutboxTarget.WELTETEC_LUNETA -> {
                val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
                    ?: throw HttpError(503, "brak tokenu serwer.example")
                val client = WeltetecClient(prefs.weltetecUrl, token)
                // The kind "code" reports a redeemed code. Every other kind is sent as a task
                // check.
                if (entry.kind == "code") {
                    client.codeRedeemed(entry.clientId, s("game"), s("code"))
                } else {
                    client.taskCheck(
                        clientId = entry.clientId, game = s("game"),
                        taskId = p["taskId"]!!.jsonPrimitive.int,
                        periodKey = s("periodKey"), done = p["done"]!!.jsonPrimitive.boolean,
                    )
                }
            }
            OutboxTarget.WELTETEC_COMPANION -> {
                val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
                    ?: throw HttpError(503, "brak tokenu serwer.example")
                // The envelope carries the entry's clientId, kind and createdAt as an ISO instant,
                // with the original payload under "data".
                WeltetecClient(prefs.weltetecUrl, token).companionIngest(buildJsonObject {
                    put("clientId", entry.clientId)
                    put("kind", entry.kind)
                    put("createdAt", Instant.ofEpochMilli(entry.createdAt).toString())
                    put("data", p)
                })
            }
        }
    }

}
