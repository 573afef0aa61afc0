/*
 * Stands in for Leantime's JSON-RPC endpoint (Prefs.leantimeUrl + /api/jsonrpc, LEANTIME_KEY as bearer
 * or x-api-key): the methods LeantimeClient calls — tickets.getAll (tickets not in a DONE status),
 * tickets.getStatusLabels, tickets.patchTicket — plus tickets.addTicket {values} to put tickets in.
 * A plain in-memory stand-in, not the real product. Every project has Leantime's default status
 * labels; a new ticket gets status 3 (NEW) and the zero date "0000-00-00 00:00:00" when it has no due date.
 */
package stubs

import kotlinx.serialization.json.JsonObject

class LeantimeStub(private val key: String) : StubServer(key) {
    val tickets = mutableListOf<Rec>()
    private var nextId = 1L

    override fun authorized(c: Call) = super.authorized(c) || c.header("x-api-key") == key

    override fun route(c: Call): Any? {
        c.on("POST", "/api/jsonrpc") {
            val b = c.json
            val p = b["params"].o() ?: obj()
            val result = runCatching { call(b["method"].s(), p) }
            return obj("jsonrpc" to "2.0", "id" to b["id"], "result" to result.getOrNull(),
                "error" to result.exceptionOrNull()?.let { obj("code" to -32000, "message" to it.message) })
        }
        notFound(c)
    }

    private fun call(method: String?, p: JsonObject): Any = when (method) {
        "leantime.rpc.tickets.addTicket" -> {
            val v = p["values"].o() ?: error("brak values")
            val t = rec("type" to "task", "status" to 3, "dateToFinish" to "0000-00-00 00:00:00", "projectName" to "")
            t += v
            t["id"] = js(nextId++)
            tickets += t
            t["id"]!!
        }
        "leantime.rpc.tickets.getAll" -> tickets.filter { LABELS[it["status"].s()]?.get("statusType") != "DONE" }
        "leantime.rpc.tickets.getStatusLabels" -> LABELS
        "leantime.rpc.tickets.patchTicket" -> {
            val t = tickets.find { it["id"].l() == p["id"].l() } ?: error("brak ticketu ${p["id"]}")
            t += p["values"].o() ?: error("brak values")
            true
        }
        else -> error("Method not found: $method")
    }

    companion object {
        /** Leantime's default status labels: id → {name, statusType, sortKey}. */
        val LABELS = listOf("3" to "NEW", "1" to "INPROGRESS", "4" to "INPROGRESS", "2" to "INPROGRESS", "0" to "DONE", "-1" to "DONE")
            .mapIndexed { i, (id, type) -> id to mapOf("name" to "status.$id", "statusType" to type, "sortKey" to (i + 1).toString()) }.toMap()
    }
}
