/*
 * Stands in for the companion server (Prefs.weltetecUrl): the /api/companion, /api/luneta and
 * /api/infra calls of ServerApi, WeltetecClient and InfraApi, and the relay route of GeminiClient.
 * A plain in-memory stand-in, not the real product: it keeps what it is sent and answers from that.
 * Every call needs `Authorization: Bearer <token>` (else 401).
 *
 * Items come from POST /items (any extra fields, e.g. type/startAt/area, are kept); /now, /alternatives,
 * /split and /hint work on them. An ingested `decision` changes its item (closes, starts, locks, unlocks,
 * reschedules or hands it over). What the app only reads is put in with `PUT /_stub/<key>`:
 *  - `capabilities`: fields replacing the stub's own (features, actions, limits, workplaces, documentRecipients);
 *  - `progress`: the /progress document (its `majster` also goes into /now);
 *  - `proposals`: `{incoming:[{id, itemId, itemTitle, fromName, reason}]}` (outgoing ones come from delegated items);
 *  - `luneta/<game>`: `{resetAt, tasks[], codes[]}`; `done`/`redeemedByMe` follow the ingested checks;
 *  - `infra/alerts`: `{alerts[]}`, `infra/inventory`: `{items[], events[]}`; counts are computed.
 * The relay (/api/companion/gemini) answers through [chat] (404 without `error` when none); a last user
 * message containing "@agent" also gets a `proposedTask`, which /agent-task-proposals then decides.
 */
package stubs

import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Routes each request through the c.on checks in order, returning from the first method and path
 * that match and ending in notFound otherwise. One nextId counter numbers items, inbox entries,
 * documents, work entries, proposals and agent tasks alike, so no number is handed out twice
 * across these lists. Creating routes go through once, which stores the first answer under the
 * route plus clientId or requestId and replays it, so a retried POST adds nothing. A document's
 * status is recomputed on creation and after each file PUT, and it leaves "uploading" once the
 * stored uploads reach its files count.
 */
class CompanionStub(
    token: String,
    private val chat: ChatStub? = null,
    /** limits.inboxFileMaxBytes; larger uploads get 413. */
    private val fileMaxBytes: Long = 10_000_000,
) : StubServer(token) {
    class Upload(val owner: String, val clientFileId: String, val name: String, val mime: String, val bytes: ByteArray)

    val items = mutableListOf<Rec>()
    val inbox = mutableListOf<Rec>()
    val documents = mutableListOf<Rec>()
    val uploads = mutableListOf<Upload>()
    val work = mutableListOf<Rec>()
    val outgoing = mutableListOf<Rec>()
    val decisions = mutableMapOf<Long, String>()
    val agentTasks = mutableMapOf<String, Rec>()
    val lifeDays = mutableListOf<JsonObject>()
    val ingested = mutableListOf<JsonObject>()
    val luneta = mutableListOf<JsonObject>()
    private val replies = mutableMapOf<String, JsonObject>()  // "<route>:<clientId|requestId>" → first answer
    private var nextId = 1L

    private val features = listOf("items", "progress", "delegateProposals", "delegateOnCreate", "inbox", "inboxFiles",
        "documents", "documentMail", "workLog", "life", "growth")

    override fun route(c: Call): Any? {
        val b by lazy { c.json }
        c.on("GET", "/api/companion/capabilities") {
            return JsonObject(obj("features" to features, "actions" to emptyList<String>(),
                "limits" to obj("inboxFileMaxBytes" to fileMaxBytes)) + (seeds["capabilities"].o() ?: emptyMap()))
        }
        c.on("GET", "/api/companion/progress") { return seeds["progress"] ?: obj() }
        c.on("POST", "/api/companion/items") { return once("items", b["clientId"].s()) { createItem(b) } }
        c.on("GET", "/api/companion/items") {
            val now = System.currentTimeMillis()
            val all = items.filter { c.query["filter"] != "overdue" || (ms(it["dueAt"].s()) ?: Long.MAX_VALUE) < now }
            val from = c.query["cursor"]?.toInt() ?: 0
            val to = minOf(all.size, from + (c.query["limit"]?.toInt() ?: 100))
            return obj("items" to all.subList(from, to), "nextCursor" to to.takeIf { it < all.size }?.toString())
        }
        c.on("POST", "/api/companion/inbox") {
            return once("inbox", b["clientId"].s()) {
                val r = rec("id" to nextId++, "status" to "new", "updatedAt" to Instant.now().toString())
                inbox += (b + r).toMutableMap()
                obj("id" to r["id"])
            }
        }
        c.on("GET", "/api/companion/inbox") {
            val since = ms(c.query["since"]) ?: 0
            return obj("items" to inbox.filter { ms(it["updatedAt"].s())!! >= since }.map {
                obj("clientId" to it["clientId"], "id" to it["id"], "status" to it["status"], "questUid" to it["questUid"])
            })
        }
        c.on("POST", "/api/companion/documents") {
            return once("documents", b["clientId"].s()) {
                val r = (b + rec("id" to nextId++)).toMutableMap()
                documents += r.also { docStatus(it) }
                obj("id" to r["id"], "status" to r["status"])
            }
        }
        c.on("PUT", "/api/companion/(inbox|documents)/(\\d+)/files") { (kind, id) ->
            val r = (if (kind == "inbox") inbox else documents).find { it["id"].l() == id.toLong() }
                ?: throw Fail(404, "unknown_${kind.removeSuffix("s")}", "brak $kind $id")
            if (c.bytes.size > fileMaxBytes) throw Fail(413, "too_large", "plik większy niż $fileMaxBytes B")
            val fileId = c.header("X-Client-File-Id") ?: throw Fail(422, "no_file_id", "brak X-Client-File-Id")
            if (uploads.none { it.clientFileId == fileId }) uploads += Upload("$kind/$id", fileId,
                URLDecoder.decode(c.header("X-File-Name").orEmpty(), "UTF-8"), c.header("Content-Type").orEmpty(), c.bytes)
            if (kind == "documents") docStatus(r)
            return obj("status" to r["status"], "received" to uploads.count { it.owner == "$kind/$id" })
        }
        c.on("GET", "/api/companion/proposals") {
            fun decided(p: JsonObject) = JsonObject(p + ("status" to js(decisions[p["id"].l()] ?: p["status"].s() ?: "pending")))
            return obj("incoming" to seeds["proposals"]?.o()?.get("incoming").a().map { decided(it as JsonObject) },
                "outgoing" to outgoing.map { decided(JsonObject(it)) })
        }
        c.on("POST", "/api/companion/proposals") {
            val id = b["proposalId"].l()
            val known = outgoing.any { it["id"].l() == id } ||
                seeds["proposals"]?.o()?.get("incoming").a().any { it.o()?.get("id").l() == id }
            if (id == null || !known) throw Fail(404, "unknown_proposal", "brak propozycji $id")
            decisions[id] = mapOf("accept" to "accepted", "reject" to "rejected", "cancel" to "cancelled")[b["decision"].s()]
                ?: throw Fail(422, "bad_decision", "decision: accept/reject/cancel")
            return obj("id" to id, "status" to decisions[id])
        }
        c.on("POST", "/api/companion/agent-task-proposals") {
            val task = agentTasks.remove(b["proposalId"].s()) ?: throw Fail(404, "unknown_proposal", "brak propozycji")
            task["status"] = js(if (b["decision"].s() == "confirm") "confirmed" else "rejected")
            return obj("task" to task)
        }
        c.on("POST", "/api/companion/life") {
            lifeDays.removeAll { it["day"] != null && it["day"] == b["day"] }
            lifeDays += b
            return obj("days" to lifeDays.size)
        }
        c.on("POST", "/api/companion/work") {
            return once("work", b["clientId"].s()) {
                if (b["workplaceId"].s().isNullOrBlank() || runCatching { LocalDate.parse(b["date"].s()) }.isFailure)
                    throw Fail(422, "bad_entry", "workplaceId i date (YYYY-MM-DD) są wymagane")
                val r = (b + rec("id" to nextId++)).toMutableMap()
                work += r
                obj("id" to r["id"])
            }
        }
        c.on("GET", "/api/companion/work") {
            val month = YearMonth.parse(c.query["month"])
            val entries = work.filter { YearMonth.from(LocalDate.parse(it["date"].s())) == month }
            return obj("month" to month.toString(), "entries" to entries, "summary" to entries.groupBy { it["workplaceId"].s() }.map { (w, es) ->
                obj("workplaceId" to w, "days" to es.map { it["date"] }.distinct().size,
                    "minutes" to es.sumOf { it["minutes"].i() ?: 0 }, "km" to es.sumOf { it["km"].d() ?: 0.0 })
            })
        }
        c.on("DELETE", "/api/companion/work/(\\d+)") { (id) ->
            if (!work.removeIf { it["id"].l() == id.toLong() }) throw Fail(404, "unknown_entry", "brak wpisu $id")
            return null
        }
        c.on("GET", "/api/companion/now") { return plan(c.query["energy"] == "low") }
        c.on("GET", "/api/companion/alternatives") { return alternatives(item(c.query["questUid"]), c.query["reason"]) }
        c.on("POST", "/api/companion/split") {
            val parent = item(b["questUid"].s())
            return once("split", b["requestId"].s()) {
                val steps = b["steps"].a().map { it.o()!! }
                val have = stepsOf(parent["uid"].s()).map { it["title"].s() }
                val duplicate = steps.map { it["title"].s() } == have
                if (!duplicate) steps.forEach {
                    val id = nextId++
                    items += rec("uid" to "aq:$id", "title" to it["title"], "estimateMin" to it["estimateMin"],
                        "parentUid" to parent["uid"], "type" to "FLEXIBLE", "status" to "open")
                }
                obj("duplicate" to duplicate, "steps" to stepsOf(parent["uid"].s()))
            }
        }
        c.on("POST", "/api/companion/hint") {
            val uid = item(b["questUid"].s())["uid"].s()
            return obj("steps" to stepsOf(uid).map { obj("title" to it["title"], "estimateMin" to it["estimateMin"]) })
        }
        c.on("POST", "/api/companion/ingest") {
            return once("ingest", b["clientId"].s()) {
                if (b["kind"].s().isNullOrBlank() || b["data"] !is JsonObject) throw Fail(422, "bad_payload", "kind i data są wymagane")
                ingested += b
                if (b["kind"].s() == "decision") decide(b["data"].o()!!, b["createdAt"])
                obj("stored" to ingested.size)
            }
        }
        c.on("POST", "/api/companion/gemini") {
            val reply = chat?.answer(b) ?: notFound(c)
            val last = b["messages"].a().lastOrNull { it.o()?.get("role").s() == "user" }?.o()?.get("content").s().orEmpty()
            if ("@agent" !in last) return reply
            val id = "atp-${nextId++}"
            agentTasks[id] = rec("id" to id, "target" to "agent", "title" to last.substringAfter("@agent").trim().take(80),
                "body" to last, "expiresAt" to Instant.now().plusSeconds(3600).toString())
            return JsonObject(reply + ("proposedTask" to JsonObject(agentTasks[id]!!)))
        }
        c.on("GET", "/api/luneta/state") {
            val g = game(c)
            return obj("resetAt" to g["resetAt"], "tasks" to g["tasks"].a().map { t ->
                val check = luneta.lastOrNull { it["kind"].s() == "task_check" && it["taskId"].l() == t.o()?.get("id").l() &&
                    it["periodKey"].s() == (t.o()?.get("periodKey").s() ?: "") }
                JsonObject(t as JsonObject + listOfNotNull(check?.let { "done" to it["done"]!! }))
            })
        }
        c.on("POST", "/api/luneta/ingest") {
            return once("luneta", b["clientId"].s()) {
                if (b["kind"].s() !in setOf("task_check", "code")) throw Fail(422, "unknown_kind", "kind: task_check/code")
                luneta += b
                obj("stored" to luneta.size)
            }
        }
        c.on("GET", "/api/luneta/codes") {
            return obj("codes" to game(c)["codes"].a().map { code ->
                val used = luneta.any { it["kind"].s() == "code" && it["code"] == code.o()?.get("code") && it["redeemed"].b() == true }
                JsonObject(code as JsonObject + listOfNotNull(if (used) "redeemedByMe" to js(true) else null))
            })
        }
        c.on("GET", "/api/infra/alerts") {
            val alerts = seeds["infra/alerts"]?.o()?.get("alerts").a()
            return obj("generatedAt" to Instant.now().toString(), "alerts" to alerts, "counts" to
                listOf("critical", "warning", "info").associateWith { l -> alerts.count { (it.o()?.get("level").s() ?: "info") == l } })
        }
        c.on("GET", "/api/infra/inventory") {
            val inv = seeds["infra/inventory"]?.o()
            val items = inv?.get("items").a()
            return obj("generatedAt" to Instant.now().toString(), "items" to items, "events" to inv?.get("events").a(),
                "counts" to items.groupingBy { it.o()?.get("kind").s() ?: "inne" }.eachCount())
        }
        notFound(c)
    }

    /** Runs [make] once per key; a repeat gets the first answer with `replayed: true`. */
    private inline fun once(route: String, key: String?, make: () -> JsonObject): JsonObject {
        val k = "$route:${key ?: throw Fail(422, "no_client_id", "brak clientId/requestId")}"
        replies[k]?.let { return JsonObject(it + ("replayed" to js(true))) }
        return make().also { replies[k] = it }
    }

    private fun createItem(b: JsonObject): JsonObject {
        val text = b["text"].s()?.takeIf { it.isNotBlank() } ?: throw Fail(422, "no_text", "brak text")
        val id = nextId++
        items += (b + rec("uid" to "aq:$id", "title" to text, "area" to (b["area"] ?: b["project"]),
            "type" to (b["type"] ?: js(if (b["dueAt"] != null) "DEADLINE" else "FLEXIBLE")),
            "createdAt" to Instant.now().toString())).toMutableMap()
        val proposal = if ("delegateTo" in b) propose(id, text, null) else null
        return obj("questUid" to "aq:$id", "proposalId" to proposal, "replayed" to false)
    }

    /** An outgoing hand-over of item [id], pending until the partner decides; returns the proposal's id. */
    private fun propose(id: Long, title: String?, reason: String?) = nextId++.also {
        outgoing += rec("id" to it, "itemId" to id, "itemTitle" to title, "fromName" to "ja", "reason" to reason, "status" to "pending")
    }

    /** A user's decision on an item, applied from its own fields; a closed item leaves every list. */
    private fun decide(d: JsonObject, at: JsonElement?) {
        val q = items.find { it["uid"].s() == d["questUid"].s() } ?: return
        when (d["action"].s()) {
            "DONE", "DROP", "CANCEL", "DELETE" -> items.remove(q)
            "START" -> { q["state"] = js("ACTIVE"); q["startedAt"] = js(at) }
            "LOCK" -> q["type"] = js("FIXED")
            "UNLOCK" -> { q["type"] = js("DEADLINE"); q["startAt"]?.let { q.putIfAbsent("dueAt", it) } }
            "RESCHEDULE" -> if (d["clearDue"].b() == true) q.remove("dueAt") else q["dueAt"] = js(d["dueAt"])
            "DELEGATE" -> propose(q["uid"].s()!!.removePrefix("aq:").toLong(), q["title"].s(), d["reason"].s())
        }
    }

    /** A document is "uploading" until all its files came, then "sent" (with sendTo) or "stored". */
    private fun docStatus(r: Rec) {
        val all = uploads.count { it.owner == "documents/${r["id"].l()}" } >= (r["files"].i() ?: 0)
        r["status"] = js(if (!all) "uploading" else if (r["sendTo"] != null) "sent" else "stored")
    }

    private fun item(uid: String?) = items.find { it["uid"].s() == uid } ?: throw Fail(404, "unknown_item", "brak zadania $uid")
    private fun stepsOf(uid: String?) = items.filter { it["parentUid"].s() == uid }
    private fun game(c: Call) = seeds["luneta/${c.query["game"]}"]?.o() ?: obj()

    /** Top-level open items: by due date then priority, or shortest first at low energy. */
    private fun ranked(low: Boolean) = items.filter { it["parentUid"] == null && it["type"].s() != "FIXED" }.sortedWith(
        if (low) compareBy { it["estimateMin"].i() ?: 30 }
        else compareBy<Rec> { ms(it["dueAt"].s()) ?: Long.MAX_VALUE }.thenByDescending { it["priority"].i() ?: 1 })

    private fun suggestion(q: Rec, now: Long): JsonObject {
        val due = ms(q["dueAt"].s())
        val est = q["estimateMin"].i()
        return obj("quest" to q, "estimateMin" to est, "reasons" to listOfNotNull(
            due?.let { if (it < now) "zaległe" else "termin ${q["dueAt"].s()}" }, "priorytet ${q["priority"].i() ?: 1}"),
            "suggestSplit" to if ((est ?: 0) > 60 && stepsOf(q["uid"].s()).isEmpty()) "Rozbij na kroki po 15–30 min" else null)
    }

    private fun plan(low: Boolean): JsonObject {
        val now = System.currentTimeMillis()
        val soon = items.filter { it["type"].s() == "FIXED" && ms(it["startAt"].s())?.let { s -> s in now..now + 86_400_000 } == true }
            .sortedBy { ms(it["startAt"].s()) }
        val overdue = items.count { (ms(it["dueAt"].s()) ?: Long.MAX_VALUE) < now }
        val score = minOf(100, overdue * 10)
        val comp = obj("key" to "overdue", "label" to "Zaległe", "count" to overdue, "points" to score, "wayDown" to "Zamknij najstarsze zaległe.")
        return obj(
            "generatedAt" to Instant.now().toString(),
            "now" to ranked(low).take(3).map { suggestion(it, now) },
            "fixedSoon" to soon,
            "freeWindowMin" to soon.firstOrNull()?.let { (ms(it["startAt"].s())!! - now) / 60_000 },
            "steps" to items.filter { it["parentUid"] != null },
            "chaos" to obj("score" to score, "level" to if (score < 30) "low" else if (score < 70) "medium" else "high",
                "levelLabel" to if (score < 30) "spokojnie" else if (score < 70) "umiarkowany" else "wysoki",
                "components" to listOf(comp), "biggest" to comp.takeIf { overdue > 0 }),
            "majster" to seeds["progress"]?.o()?.get("majster"),
            "sync" to obj("items" to items.size.toString()),
            "growth" to items.filter { it["growth"].b() == true },
        )
    }

    private fun alternatives(q: Rec, reason: String?): JsonObject {
        val now = System.currentTimeMillis()
        val steps = stepsOf(q["uid"].s())
        val others = ranked(reason == "low_energy").filter { it["uid"] != q["uid"] }.take(3).map { suggestion(it, now) }
        return when {
            q["type"].s() == "FIXED" -> obj("mode" to "fixed", "message" to "Stały termin — nie do zamiany.", "canSwap" to false)
            reason == "low_energy" && steps.isNotEmpty() -> obj("mode" to "first_step", "message" to "Zacznij od: ${steps[0]["title"].s()}",
                "canSwap" to others.isNotEmpty(), "firstStepMin" to steps[0]["estimateMin"], "candidates" to others)
            else -> obj("mode" to "swap", "message" to if (others.isEmpty()) "Nie ma czym zamienić." else "Można zamienić.",
                "canSwap" to others.isNotEmpty(), "candidates" to others)
        }
    }
}
