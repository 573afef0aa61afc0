/*
 * Converts task and event records from the external clients into Quest values and never touches
 * storage. Each mapper builds a source-prefixed uid, picks a realm, a QuestType and deadline
 * fields, and stamps createdAt with the caller's now. The mappers share three helpers: the
 * labelRealms dictionary, the FIXED/WAITING/OPTIONAL label sets, and parseDate. The vikunja mapper
 * also passes its due date through dayEndIfMidnight.
 */
package pl.weltetec.companion.integrations

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time

/** Mapowanie zadań z integracji na Quest. Czyste funkcje — nie dotykają bazy. */
object Importers {

    /**
     * Keys are lowercase with no prefix. Callers lowercase each label and strip a leading "realm:"
     * before lookup, so "Realm:Dom" becomes "dom", which maps to HOME. A label with no match
     * leaves the caller's fallback in place.
     */
    private val labelRealms = mapOf(
        "praca" to Realm.WORK, "work" to Realm.WORK,
        "www" to Realm.WEB, "strony" to Realm.WEB,
        "granulat" to Realm.TRADE, "sprzedaz" to Realm.TRADE,
        "dom" to Realm.HOME, "warsztat" to Realm.HOME,
        "rodzina" to Realm.FAMILY, "dzieci" to Realm.FAMILY,
        "zdrowie" to Realm.HEALTH,
        "gry" to Realm.GAMING,
    )

    /** Zwraca (instant, allDay). Kolejno: data z przesunięciem, Instant, lokalna data z czasem,
     *  sama data (wtedy 23:59 tego dnia i allDay = true). */
    fun parseDate(s: String?): Pair<Long, Boolean>? {
        // Null or blank input yields null, which callers read as "no date".
        if (s.isNullOrBlank()) return null
        // Swapping a space for 'T' lets a timestamp like "2024-05-01 10:00" parse in ISO form.
        val v = s.trim().replace(' ', 'T')
        // Each recoverCatching runs only if the step before it threw, so the first format that
        // parses wins. All timed formats report allDay = false.
        return runCatching { Pair(OffsetDateTime.parse(v).toInstant().toEpochMilli(), false) }
            .recoverCatching { Pair(Instant.parse(v).toEpochMilli(), false) }
            .recoverCatching {
                // take(19) keeps everything up to the seconds and drops fractions or a suffix that
                // the earlier parsers rejected. The result is read as local time in Time.zone.
                val ldt = LocalDateTime.parse(v.take(19))
                Pair(ldt.atZone(Time.zone).toInstant().toEpochMilli(), false)
            }
            .recoverCatching {
                // take(10) keeps only the date, which is pinned to 23:59 in Time.zone with allDay
                // = true. If this step also throws, getOrNull returns null.
                val d = LocalDate.parse(v.take(10))
                Pair(d.atTime(LocalTime.of(23, 59)).atZone(Time.zone).toInstant().toEpochMilli(), true)
            }
            .getOrNull()
    }

    fun todoist(t: TodoistClient.Task, now: Long): Quest {
        val labels = t.labels.map { it.lowercase() }
        // The first label, in list order, that maps to a realm decides the realm. With none, the
        // realm is PERSONAL.
        val realm = labels.firstNotNullOfOrNull { labelRealms[it.removePrefix("realm:")] } ?: Realm.PERSONAL

        // Only the instant of each parsed pair is used, so the allDay flag is dropped here.
        val deadline = parseDate(t.deadlineDate)
        val due = parseDate(t.dueDate)

        // Etykieta wygrywa z datami; bez dat = FLEXIBLE.
        // Etykiety rozpoznawane PL/EN, bez rozróżniania wielkości: stale/fixed, waiting/czeka, optional/opcja.
        val type = when {
            // Label checks run in a fixed order, FIXED then WAITING then OPTIONAL. Labels
            // "waiting" and "optional" together therefore give WAITING, even when dates are
            // present.
            labels.any { it in FIXED_LABELS } -> QuestType.FIXED
            labels.any { it in WAITING_LABELS } -> QuestType.WAITING
            labels.any { it in OPTIONAL_LABELS } -> QuestType.OPTIONAL
            // DEADLINE needs only one of the two dates. For example, a due date alone still gives
            // DEADLINE, with dueAt taken from the due date.
            deadline == null && due == null -> QuestType.FLEXIBLE
            else -> QuestType.DEADLINE
        }

        // dueAt prefers the deadline date over the due date. A recurring task only gets a
        // note and no recurrence rule.
        return Quest(
            uid = "todoist-${t.id}",
            title = t.content,
            type = type,
            realm = realm,
            source = Source.TODOIST,
            externalId = t.id,
            externalUrl = "https://app.todoist.com/app/task/${t.id}",
            estimateMin = t.durationMin,
            dueAt = deadline?.first ?: due?.first,
            priority = t.priority,
            createdAt = now,
            note = if (t.recurring) "cykliczne w Todoist" else null,
        )
    }

    /** Leantime: ticket zawsze w sferze WEB, priorytety 1..3 mapowane odwrotnie
     *  (wyższa = ważniejsze), reszta → 1. Estymata z planHours. */
    fun leantime(t: LeantimeClient.Ticket, url: String, now: Long): Quest {
        val due = parseDate(t.dueDate)
        // planHours 1.5 becomes 90 minutes, and toInt truncates any fraction of a minute.
        // externalId pairs the ticket id with the project id. Priority 1 maps to 4 and 3 maps to
        // 2, while 0, 4 or null all map to 1.
        return Quest(
            uid = "leantime-${t.id}",
            title = t.headline,
            type = if (due != null) QuestType.DEADLINE else QuestType.FLEXIBLE,
            realm = Realm.WEB,
            source = Source.LEANTIME,
            externalId = "${t.id}:${t.projectId}",
            externalUrl = "$url/tickets/showTicket/${t.id}",
            estimateMin = t.planHours?.let { (it * 60).toInt() },
            dueAt = due?.first,
            priority = when (t.priority) { 1 -> 4; 2 -> 3; 3 -> 2; else -> 1 },
            createdAt = now,
            note = "Projekt: ${t.projectName}",
        )
    }

    /** Vikunja: etykieta albo nazwa projektu rodzi sferę. Estimate zostaje null.
     *  due_at staje się terminem; bez daty → FLEXIBLE. Zadania cykliczne dostają
     *  regułę RRULE z repeat_after/repeat_mode oraz notkę w note. */
    fun vikunja(t: VikunjaClient.Task, vikunjaUrl: String, now: Long): Quest {
        // These labels are trimmed as well as lowercased, so " praca " still matches WORK.
        val labels = t.labels.map { it.lowercase().trim() }
        // The lowercased project name serves three purposes: the realm fallback, the growth
        // check and projectHint.
        val projectName = t.projectName?.lowercase()?.trim()
        // Etykieta `realm:<id>` wygrywa nad nazwą projektu (override per-task).
        // Bez etykiety — realm z projectName przez ten sam słownik.
        val realm = labels
            .firstNotNullOfOrNull { labelRealms[it.removePrefix("realm:")] }
            ?: projectName?.let { labelRealms[it] }
            ?: Realm.PERSONAL

        // A due date that lands exactly on local midnight moves to 23:59 of that day. The start
        // date gets no such adjustment.
        val due = parseDate(t.dueAt)?.let { dayEndIfMidnight(it.first) }
        // start_at i end_at dla FIXED: start_at = wejście, end_at = wyjście.
        val start = parseDate(t.startAt)?.first

        val type = when {
            labels.any { it in FIXED_LABELS } -> QuestType.FIXED
            labels.any { it in WAITING_LABELS } -> QuestType.WAITING
            labels.any { it in OPTIONAL_LABELS } -> QuestType.OPTIONAL
            due != null -> QuestType.DEADLINE
            else -> QuestType.FLEXIBLE
        }

        // Mapowanie repeat_after+mode → RRULE.
        val rrule = Recurrence.fromVikunja(t.repeatAfter, t.repeatMode)?.rrule()

        // Tag kategorii GROWTH w etykietach albo jej domyślny projekt → quest.isGrowth.
        val isGrowth = labels.any { it in Category.GROWTH.tags } ||
            projectName == Category.GROWTH.defaultProject.lowercase()

        // Znormalizowana nazwa projektu jako podpowiedź (pusta → null).
        val projectHint = projectName?.takeIf { it.isNotEmpty() }

        // trimEnd('/') keeps a trailing slash in vikunjaUrl from doubling in the link. For FIXED,
        // dueAt falls back to due when there is no start. endAt is set only for FIXED.
        // Background parts are joined with " · ", and an empty result becomes null.
        return Quest(
            uid = "vikunja-${t.id}",
            title = t.title,
            type = type,
            realm = realm,
            source = Source.VIKUNJA,
            externalId = t.id.toString(),
            externalUrl = "${vikunjaUrl.trimEnd('/')}/tasks/${t.id}",
            // FIXED: start_at (bez niego due_at), end_at jako koniec; pozostałe: due_at.
            dueAt = if (type == QuestType.FIXED && start != null) start else due,
            endAt = if (type == QuestType.FIXED) parseDate(t.endAt)?.first else null,
            priority = t.priority,
            createdAt = now,
            // Projekt i flaga cykliczności trafiają do note.
            note = listOfNotNull(
                t.projectName?.let { "Projekt: $it" },
                if (t.repeating) "cykliczne w Vikunji" else null,
            ).joinToString(" · ").takeIf { it.isNotEmpty() },
            recurrence = rrule,
            area = projectHint,
            isGrowth = isGrowth,
        )
    }

    // Etykiety PL/EN → QuestType; porównywane po zmianie na małe litery.
    private val FIXED_LABELS = setOf("fixed", "stale", "stałe")
    private val WAITING_LABELS = setOf("czeka", "waiting")
    private val OPTIONAL_LABELS = setOf("opcja", "optional")

    /** Północ traktowana jako „cały dzień do 23:59" — termin ustawiony samą datą
     *  nie przepada już na początku dnia. Inne godziny zostają jak są. */
    fun dayEndIfMidnight(ms: Long): Long {
        // The check compares the whole local time in Time.zone, so 00:00:01 is not treated as
        // midnight and stays unchanged.
        val zoned = Instant.ofEpochMilli(ms).atZone(Time.zone)
        return if (zoned.toLocalTime() == LocalTime.MIDNIGHT) {
            // For example, 00:00 on 3 March becomes 23:59 on 3 March in the same zone, and the
            // result is returned as epoch millis.
            zoned.toLocalDate().atTime(LocalTime.of(23, 59)).atZone(Time.zone)
                .toInstant().toEpochMilli()
        } else ms
    }

    /** Wydarzenie kalendarza → quest FIXED. */
    fun calendar(e: CalendarSource.Event, now: Long): Quest = Quest(
        uid = "cal-${e.key}",
        title = e.title,
        type = QuestType.FIXED,
        realm = e.realm,
        source = Source.CALENDAR,
        externalId = e.key,
        dueAt = e.begin,
        endAt = e.end,
        allDay = e.allDay,
        priority = 0,
        createdAt = now,
    )

    /** Zadanie gry z Luneta → quest w sferze GAMING. */
    fun luneta(t: WeltetecClient.GameTask, now: Long): Quest = Quest(
        uid = "luneta-${t.gameKey}-${t.id}-${t.periodKey}",
        title = "${t.label} // ${t.gameKey.replace('_', ' ')}",
        // Nieopcjonalne critical/high → DEADLINE; reszta → OPTIONAL
        type = if (!t.optional && (t.priority == "critical" || t.priority == "high")) QuestType.DEADLINE else QuestType.OPTIONAL,
        state = if (t.done) QuestState.DONE else QuestState.OPEN,
        realm = Realm.GAMING,
        source = Source.LUNETA,
        externalId = "${t.gameKey}|${t.id}|${t.periodKey}",
        estimateMin = if (t.period == "daily") 10 else 20,
        dueAt = parseDate(t.dueAt)?.first,
        priority = when (t.priority) { "critical" -> 3; "high" -> 2; else -> 1 },
        createdAt = now,
    )
}
