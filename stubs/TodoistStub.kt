/*
 * Stands in for the Todoist API v1 calls TodoistClient makes (its `base` constructor parameter: pass
 * `<url>/api/v1`; bearer TODOIST_TOKEN): list active tasks (cursor-paged, `results` + `next_cursor`),
 * create, close, reopen. A plain in-memory stand-in, not the real product: a task is what POST /tasks
 * sent (content, priority, due_datetime or due_date, duration + duration_unit, labels), in Todoist's
 * reply shape; closed tasks leave the active list until reopened.
 */
package stubs

class TodoistStub(token: String) : StubServer(token) {
    val tasks = mutableListOf<Rec>()
    private var nextId = 1L

    override fun route(c: Call): Any? {
        val b = c.json
        c.on("GET", "/api/v1/tasks") {
            val open = tasks.filter { it["is_completed"].b() != true }
            val from = c.query["cursor"]?.toInt() ?: 0
            val to = minOf(open.size, from + (c.query["limit"]?.toInt() ?: 50))
            return obj("results" to open.subList(from, to), "next_cursor" to to.takeIf { it < open.size }?.toString())
        }
        c.on("POST", "/api/v1/tasks") {
            val content = b["content"].s()?.takeIf { it.isNotBlank() } ?: throw Fail(400, "ARGUMENT_MISSING", "brak content")
            val dt = b["due_datetime"].s()
            val date = dt?.take(10) ?: b["due_date"].s()
            val t = rec("id" to (nextId++).toString(), "content" to content, "priority" to (b["priority"].i() ?: 1),
                "due" to date?.let { obj("date" to it, "datetime" to dt, "is_recurring" to false, "string" to (dt ?: it)) },
                "duration" to b["duration"].i()?.let { obj("amount" to it, "unit" to (b["duration_unit"].s() ?: "minute")) },
                "labels" to b["labels"].a(), "is_completed" to false)
            tasks += t
            return js(t)
        }
        c.on("POST", "/api/v1/tasks/([^/]+)/(close|reopen)") { (id, what) ->
            val t = tasks.find { it["id"].s() == id } ?: throw Fail(404, "NOT_FOUND", "brak zadania $id")
            t["is_completed"] = js(what == "close")
            return null
        }
        notFound(c)
    }
}
