package pl.weltetec.companion.integrations

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Klient REST Vikunji przez [Http].
 *
 * Czyste funkcje ([parse], [vikunjaPriority], [phonePriority], [date]) nie
 * używają sieci.
 *
 * Priorytety telefonu to 1..4; priorytet Vikunji ≥4 trafia na 4.
 */
class VikunjaClient(
    url: String,
    private val token: String,
) {
    private val base = url.trimEnd('/')

    data class Task(
        val id: Long,
        val title: String,
        val done: Boolean,
        val dueAt: String?,
        val startAt: String?,
        /** Z pola end_date. */
        val endAt: String?,
        val priority: Int, // 1..4 (mapa telefonu)
        val labels: List<String>,
        val projectId: Long,
        val projectName: String?,
        /** Cykliczne: repeat_after>0 || repeat_mode==1. */
        val repeating: Boolean,
        /** done_at z API po [date]. */
        val doneAt: String? = null,
        /** repeat_after (sekundy) i repeat_mode z API. */
        val repeatAfter: Long = 0,
        val repeatMode: Int = 0,
    )

    /** Ping: zwraca wersję instancji (potwierdzenie poprawnego URL). */
    fun version(): String = runCatching { Http.get("$base/api/v1/info", null) }
        .getOrElse { e ->
            val code = (e as? HttpError)?.code ?: 503
            val msg = e.message?.take(60)
            throw HttpError(code, "$base$msg)")
        }
        .let { it["version"].str() }
        ?: throw HttpError(502, "$base nie ma Vikunji (brak pola version)")

    /**
     * Otwarte zadania ze wszystkich stron (najwyżej [maxPages]), z nazwami
     * projektów.
     *
     * `filter=done = false` idzie do serwera, a `!done` jest sprawdzane
     * ponownie lokalnie.
     */
    fun openTasks(maxPages: Int = 20): List<Task> {
        val names = projects()
        val filter = URLEncoder.encode("done = false", "UTF-8").replace("+", "%20")
        return pages("$base/api/v1/tasks?filter=$filter", maxPages).map { parse(it, names) }.filter { !it.done }
    }

    /**
     * Stan jednego zadania po id, także zamkniętego. null = 404 (usunięte).
     * Inny błąd niż 404 leci dalej.
     */
    fun task(id: Long): Task? = try {
        parse(Http.get("$base/api/v1/tasks/$id", token), emptyMap())
    } catch (e: HttpError) {
        if (e.code == 404) null else throw e
    }

    /**
     * Sprawdza w Vikunji najwyżej [limit] zadań z [goneIds] i dla każdego
     * zapisuje wynik [doneUpstream]. Id nieliczbowe i nieudane zapytania są
     * pomijane.
     */
    fun confirmClosed(goneIds: List<String>, now: Long, limit: Int = CONFIRM_LIMIT): Map<String, Long?> {
        val out = linkedMapOf<String, Long?>()
        for (ext in goneIds.take(limit)) {
            val id = ext.toLongOrNull() ?: continue
            val task = runCatching { task(id) }.getOrElse { continue }
            out[ext] = doneUpstream(task, now)
        }
        return out
    }

    /** id → tytuł projektu. */
    fun projects(): Map<Long, String> = pages("$base/api/v1/projects", maxPages = 5).mapNotNull {
        val id = it["id"].long() ?: return@mapNotNull null
        id to (it["title"].str() ?: "")
    }.toMap()

    /** Domyślny projekt: `GET /user` → `settings.default_project_id`; ≤0 = brak. */
    fun defaultProjectId(): Long? = Http.get("$base/api/v1/user", token)["settings"]["default_project_id"]
        .long()?.takeIf { it > 0 }

    /**
     * Tworzy zadanie (PUT `/projects/{id}/tasks`) i zwraca jego id w Vikunji.
     * [repeat] = (repeat_after w sekundach, repeat_mode).
     */
    fun create(projectId: Long, title: String, dueAt: String?, priority: Int, repeat: Pair<Long, Int>? = null): Long {
        val body = buildJsonObject {
            put("title", title)
            put("priority", vikunjaPriority(priority))
            if (dueAt != null) put("due_date", dueAt)
            if (repeat != null) { put("repeat_after", repeat.first); put("repeat_mode", repeat.second) }
        }
        return Http.put("$base/api/v1/projects/$projectId/tasks", token, body)["id"].long() ?: error("")
    }

    /** Ustawia done; bez zapisu, gdy zadanie już jest w tym stanie. */
    fun setDone(id: Long, done: Boolean) = modify(id) { cur ->
        if (cur["done"].bool() == done) null
        else JsonObject(cur + ("done" to JsonPrimitive(done)))
    }

    /** Ustawia termin ([NO_DATE] przy null). */
    fun setDue(id: Long, dueAt: String?) = modify(id) { cur ->
        JsonObject(cur + ("due_date" to JsonPrimitive(dueAt ?: NO_DATE)))
    }

    /** Ustawia powtarzanie: [after] w sekundach, [mode] jak repeat_mode. */
    fun setRepeat(id: Long, after: Long, mode: Int) = modify(id) { cur ->
        JsonObject(cur + ("repeat_after" to JsonPrimitive(after)) + ("repeat_mode" to JsonPrimitive(mode)))
    }

    fun taskUrl(id: Long) = "$base/tasks/$id"

    /**
     * Pobiera zadanie i przepuszcza przez [change]; null = nie ma co zmieniać.
     * Odsyła całe zadanie, nie tylko zmienione pola.
     */
    private fun modify(id: Long, change: (JsonObject) -> JsonObject?) {
        val cur = Http.get("$base/api/v1/tasks/$id", token) as? JsonObject
            ?: error("Vikunja: brak zadania $id")
        val next = change(cur) ?: return
        Http.post("$base/api/v1/tasks/$id", token, next)
    }

    /**
     * Stronicuje endpoint listowy; nagłówek x-pagination-total-pages mówi, ile
     * jest stron. Więcej niż [maxPages] stron to błąd: ściętej listy nie da się
     * odróżnić od pełnej.
     */
    private fun pages(url: String, maxPages: Int): List<JsonElement> {
        val out = mutableListOf<JsonElement>()
        for (page in 1..maxPages) {
            val sep = if ('?' in url) '&' else '?'
            val (body, headers) = Http.getWithHeaders("$url${sep}page=$page&per_page=200", token)
            (body as? JsonArray)?.let { out.addAll(it) }
            val total = headers["x-pagination-total-pages"]?.toIntOrNull() ?: 1
            if (page >= total) return out
        }
        throw HttpError(502, "Vikunja: więcej niż $maxPages stron, odczyt niepełny")
    }

    companion object {
        /** Wartość zapisywana jako pusty termin. */
        const val NO_DATE = "0001-01-01T00:00:00Z"

        fun date(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith(NO_DATE) }

        /** Etykieta porzuconego zadania. */
        const val DROPPED_LABEL = "porzucone"

        /** Domyślny limit zadań sprawdzanych przez [confirmClosed]. */
        const val CONFIRM_LIMIT = 30

        /**
         * Stempel zamknięcia: null, gdy zadania brak, jest otwarte albo ma
         * etykietę [DROPPED_LABEL]; inaczej done_at (gdy da się sparsować) albo [now].
         */
        fun doneUpstream(t: Task?, now: Long): Long? = when {
            t == null || !t.done -> null
            t.labels.any { it.trim().equals(DROPPED_LABEL, ignoreCase = true) } -> null
            else -> t.doneAt?.let { d -> runCatching { Instant.parse(d).toEpochMilli() }.getOrNull() } ?: now
        }

        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        fun projectFor(projects: Map<Long, String>, name: String?): Long? {
            val n = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return projects.entries.firstOrNull { it.value.trim().equals(n, ignoreCase = true) }?.key
        }

        /** Starsze źródła działają, gdy Vikunja nie jest skonfigurowana albo jej sync się nie udał. */
        fun legacySourcesOn(vikunjaConfigured: Boolean, vikunjaSyncOk: Boolean): Boolean =
            !vikunjaConfigured || !vikunjaSyncOk

        // --- czyste funkcje mapy (bez sieci) ---

        /** Priorytet Vikunja → telefon: ≥4→4, 3→3, 2→2, reszta (i brak) → 1. */
        fun phonePriority(p: Int?): Int = when {
            p == null -> 1
            p >= 4 -> 4
            p == 3 -> 3
            p == 2 -> 2
            else -> 1
        }

        /** Priorytet telefon → Vikunja: 2..4 bez zmian, reszta → 0. */
        fun vikunjaPriority(p: Int): Int = when (p) {
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }

        /** Id zadania z linku `<vikunjaUrl>/tasks/<id>`; inaczej null. */
        fun idFromUrl(vikunjaUrl: String, url: String?): Long? {
            if (url.isNullOrBlank() || vikunjaUrl.isBlank()) return null
            val prefix = vikunjaUrl.trimEnd('/') + "/tasks/"
            if (!url.startsWith(prefix)) return null
            return url.removePrefix(prefix)
                .takeWhile { it.isDigit() }
                .toLongOrNull()
        }

        /** Mapowanie kształtu zadania API → [Task]. */
        fun parse(t: JsonElement, projects: Map<Long, String>): Task {
            val project = t["project_id"].long() ?: 0
            val due = date(t["due_date"].str())
            val start = date(t["start_date"].str())
            val repeatAfter = t["repeat_after"].long() ?: 0
            val repeatMode = t["repeat_mode"].int() ?: 0
            val repeating = repeatAfter > 0 || repeatMode == 1
            return Task(
                id = t["id"].long() ?: 0,
                title = t["title"].str().orEmpty().take(300),
                done = t["done"].bool() ?: false,
                dueAt = due,
                startAt = start,
                endAt = date(t["end_date"].str()),
                priority = phonePriority(t["priority"].int()),
                labels = (t["labels"] as? JsonArray)?.mapNotNull { it["title"].str() } ?: emptyList(),
                projectId = project,
                projectName = projects[project],
                repeating = repeating,
                doneAt = date(t["done_at"].str()),
                repeatAfter = repeatAfter,
                repeatMode = repeatMode,
            )
        }
    }
}
