package pl.weltetec.companion.integrations

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Klient API v1 Todoist (api.todoist.com/api/v1/tasks). */
class TodoistClient(
    private val token: String,
    private val base: String = "https://api.todoist.com/api/v1",
) {
    /**
     * Flattened view of one task, with durationMin in minutes or null.
     */
    data class Task(
        val id: String,
        val content: String,
        val priority: Int,          // 1–4
        val dueDate: String?,
        val deadlineDate: String?,
        val recurring: Boolean,
        val durationMin: Int?,
        val labels: List<String>,
    )

    /** Pobiera zadania; API v1 paginuje kursorem (limit=200, kolejna strona przez 'next_cursor'). */
    fun activeTasks(maxPages: Int = 10): List<Task> {
        val out = mutableListOf<Task>()
        var cursor: String? = null
        var pages = 0
        /**
         * do-while fetches the first page even though cursor starts null, so maxPages 0 still
         * yields one page; the default 10 pages of 200 caps a run at 2000 tasks.
         */
        do {
            // The first request has no cursor parameter; later ones append the encoded cursor.
            val q = "limit=200" + (cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") } ?: "")
            val body = Http.get("$base/tasks?$q", token)
            // Accepts an object with a results array or a bare array; any other shape adds nothing
            // for this page.
            val results = (get(body, "results") as? JsonArray) ?: (body as? JsonArray) ?: JsonArray(emptyList())
            results.forEach { out += parse(it) }
            // The loop goes on only while this yields a non-null cursor.
            cursor = str(get(body, "next_cursor"))
            pages++
        } while (cursor != null && pages < maxPages)
        return out
    }

    @Throws(UnsupportedEncodingException::class)
    fun close(id: String) { Http.post("$base/tasks/${enc(id)}/close", token, null) }
    @Throws(UnsupportedEncodingException::class)
    fun reopen(id: String) { Http.post("$base/tasks/${enc(id)}/reopen", token, null) }

    /** Tworzy zadanie; zwraca jego id. */
    fun create(
        content: String,
        priority: Int,
        dueDatetime: String?,
        durationMin: Int?,
        labels: List<String>,
    ): String {
        val body = buildJsonObject {
            put("content", content)
            // Clamped to the API's range, so 0 becomes 1 and 7 becomes 4.
            put("priority", priority.coerceIn(1, 4))
            if (dueDatetime != null) put("due_datetime", dueDatetime)
            // Duration is always sent in minutes, which parse reads back unchanged.
            if (durationMin != null) {
                put("duration", durationMin)
                put("duration_unit", "minute")
            }
            if (labels.isNotEmpty()) putJsonArray("labels") { labels.forEach { add(JsonPrimitive(it)) } }
        }
        val resp = Http.post("$base/tasks", token, body)
        // A response without an id throws IllegalStateException.
        return str(get(resp, "id")) ?: error("Todoist nie zwrócił id")
    }

    @Throws(UnsupportedEncodingException::class)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        fun parse(t: JsonElement): Task {
            val due = get(t, "due")
            val dur = get(t, "duration")
            // Converts to minutes: minute is kept, day is multiplied by 480, so 2 days give 960,
            // and other units give null.
            val durMin = if (dur != null) {
                val amount = int(get(dur, "amount"))
                when (str(get(dur, "unit"))) {
                    "minute" -> amount
                    "day" -> amount?.times(480)   // dzień liczony jako 8 h
                    else -> null
                }
            } else null
            // Absent fields fall back to an empty id and content, priority 1, non-recurring and no
            // labels; label entries that str maps to null are dropped.
            return Task(
                id = str(get(t, "id")) ?: "",
                content = str(get(t, "content")) ?: "",
                priority = int(get(t, "priority")) ?: 1,
                dueDate = str(get(due, "datetime")) ?: str(get(due, "date")),
                deadlineDate = str(get(get(t, "deadline"), "date")),
                recurring = bool(get(due, "is_recurring")) ?: false,
                durationMin = durMin,
                labels = (get(t, "labels") as? JsonArray)?.mapNotNull { str(it) } ?: emptyList(),
            )
        }
    }
}
