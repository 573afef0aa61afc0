/*
 * Stands in for Vikunja (Prefs.vikunjaUrl, bearer VIKUNJA_TOKEN): the /api/v1 calls VikunjaClient
 * makes — info (no token), user, projects, tasks (list with `filter=done = false`, get, create, update).
 * A plain in-memory stand-in, not the real product. Like a new Vikunja account it starts with one
 * project, "Inbox" (id 1, the user's default project); more come from PUT /api/v1/projects {title}.
 * Tasks keep every field they are sent (create: PUT /projects/{id}/tasks; update: POST /tasks/{id}
 * merges the body), with Vikunja's defaults for the rest and its zero date for "no date". Lists are
 * paged by `page`/`per_page` with the `x-pagination-total-pages` header.
 */
package stubs

import java.time.Instant

class VikunjaStub(token: String) : StubServer(token) {
    val projects = mutableListOf(rec("id" to 1, "title" to "Inbox"))
    val tasks = mutableListOf<Rec>()
    private var nextTask = 1L

    override fun public(c: Call) = c.path == "/api/v1/info"

    override fun route(c: Call): Any? {
        val b = c.json
        c.on("GET", "/api/v1/info") { return obj("version" to "stand-in") }
        c.on("GET", "/api/v1/user") {
            return obj("id" to 1, "username" to "stub", "settings" to obj("default_project_id" to (projects.firstOrNull()?.get("id") ?: 0)))
        }
        c.on("GET", "/api/v1/projects") { return page(c, projects) }
        c.on("PUT", "/api/v1/projects") {
            val p = rec("id" to (projects.maxOfOrNull { it["id"].l()!! } ?: 0L) + 1, "title" to (b["title"] ?: throw Fail(400, "no_title", "brak title")))
            projects += p
            return js(p)
        }
        c.on("GET", "/api/v1/tasks") {
            val done = Regex("done\\s*=\\s*(true|false)").find(c.query["filter"].orEmpty())?.groupValues?.get(1)?.toBoolean()
            return page(c, tasks.filter { done == null || it["done"].b() == done })
        }
        c.on("GET", "/api/v1/tasks/(\\d+)") { (id) -> return task(id) }
        c.on("PUT", "/api/v1/projects/(\\d+)/tasks") { (pid) ->
            if (projects.none { it["id"].l() == pid.toLong() }) throw Fail(404, "project_not_found", "brak projektu $pid")
            if (b["title"].s().isNullOrBlank()) throw Fail(400, "no_title", "brak title")
            val t = rec("done" to false, "due_date" to ZERO, "start_date" to ZERO, "end_date" to ZERO, "done_at" to ZERO,
                "priority" to 0, "labels" to emptyList<Any>(), "repeat_after" to 0, "repeat_mode" to 0)
            t += b
            t += rec("id" to nextTask++, "project_id" to pid.toLong(), "created" to Instant.now().toString())
            tasks += t
            return js(t)
        }
        c.on("POST", "/api/v1/tasks/(\\d+)") { (id) ->
            val t = task(id)
            val wasDone = t["done"].b() == true
            t += b - "id" - "project_id"
            if (t["done"].b() == true != wasDone) t["done_at"] = js(if (wasDone) ZERO else Instant.now().toString())
            return js(t)
        }
        notFound(c)
    }

    private fun task(id: String) = tasks.find { it["id"].l() == id.toLong() } ?: throw Fail(404, "task_not_found", "brak zadania $id")

    private fun page(c: Call, all: List<Rec>): Reply {
        val per = c.query["per_page"]?.toInt() ?: 50
        val from = ((c.query["page"]?.toInt() ?: 1) - 1) * per
        return Reply(js(all.drop(from).take(per)), mapOf("x-pagination-total-pages" to maxOf(1, (all.size + per - 1) / per).toString()))
    }

    companion object {
        /** Vikunja's "no date". */
        const val ZERO = "0001-01-01T00:00:00Z"
    }
}
