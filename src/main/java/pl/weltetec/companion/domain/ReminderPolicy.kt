package pl.weltetec.companion.domain

import java.time.Instant
import java.time.LocalTime

/**
 * Polityka przypomnień: logika czysta, bez Androida.
 * Cisza nocna 22–07, okno 75 min dla terminów stałych, 135 min dla terminów
 * z godziną, limit 6 przypomnień dziennie.
 */
object ReminderPolicy {

    const val FIXED_LEAD_MIN = 75     // okno przypomnienia dla terminów stałych
    const val DEADLINE_LEAD_MIN = 135 // okno przypomnienia dla terminów z godziną
    const val DAILY_CAP = 6
    const val QUIET_FROM = 22
    const val QUIET_TO = 7

    data class Reminder(
        val key: String,            // unikalny klucz deduplikacji
        val title: String,
        val text: String,
        val policy: String,         // fixed_60min | deadline_2h
        val questUid: String? = null,
    )

    /** Termin 23:59 oznacza „do końca dnia”, bez konkretnej godziny. */
    fun timed(due: Long): Boolean {
        /**
         * Any due time at exactly 23:59 local counts as "end of day", so a real 23:59 deadline
         * gets no hour and no timed reminder.
         */
        val t = Instant.ofEpochMilli(due).atZone(Time.zone).toLocalTime()
        return !(t.hour == 23 && t.minute == 59)
    }

    fun quiet(now: Long): Boolean {
        val h = Time.hourOf(now)
        // The quiet window wraps past midnight, so the two checks are joined with OR: quiet hours
        // are 22–23 and 0–6.
        return h >= QUIET_FROM || h < QUIET_TO
    }

    /** Czy przypomnienie o tym kluczu wlicza się do dziennego limitu. */
    fun countsToCap(key: String): Boolean {
        // Only keys with these prefixes count toward DAILY_CAP, so they must match the prefixes
        // built in due().
        return key.startsWith("fixed60:") || key.startsWith("deadline2h:")
    }

    /** Co powinno zostać przypomniane teraz — już z wliczoną ciszą nocną, limitem i dedupem. */
    fun due(
        quests: List<Quest>,
        now: Long,
        alreadySent: Set<String>,
        sentToday: Int,
    ): List<Reminder> {
        // This early exit also keeps DAILY_CAP - sentToday positive in the final take().
        if (quiet(now) || sentToday >= DAILY_CAP) return emptyList()
        val out = mutableListOf<Reminder>()

        // Terminy TWARDE: przypomnienie w oknie 75 min, raz na quest i termin.
        for (q in quests) {
            if (q.type != QuestType.FIXED || q.allDay || q.dueAt == null) continue
            if (q.state != QuestState.OPEN) continue
            val left = q.dueAt - now
            // A negative left (already overdue) is skipped. The window is inclusive: 0..4_500_000
            // ms for 75 min.
            if (left !in 0..(FIXED_LEAD_MIN.toLong() * Rules.MIN)) continue
            // The key includes dueAt, so moving a quest to a new time allows one more reminder.
            val key = "fixed60:${q.uid}:${q.dueAt}"
            if (key in alreadySent) continue
            out += Reminder(
                key = key,
                title = "${Time.hm(q.dueAt)} — ${q.title}",
                text = "Za ${Time.span(left)}. Nieprzesuwalne. " +
                    "Nie zaczynaj teraz niczego dłuższego niż ${(left / Rules.MIN - 10).coerceAtLeast(0)} min. Więcej nie przypomnę.",
                policy = "fixed_60min",
                questUid = q.uid,
            )
        }

        // Terminy Z GODZINĄ: raz, w oknie 135 min. Gamingowe — bez.
        for (q in quests) {
            if (q.type != QuestType.DEADLINE || q.dueAt == null) continue
            if (q.state != QuestState.OPEN || q.realm == Realm.GAMING) continue
            if (!timed(q.dueAt)) continue
            // A quest deferred to a later time gets no deadline reminder until that time has
            // passed.
            if ((q.deferredUntil ?: 0L) > now) continue
            val left = q.dueAt - now
            if (left !in 0..(DEADLINE_LEAD_MIN.toLong() * Rules.MIN)) continue
            val key = "deadline2h:${q.uid}:${q.dueAt}"
            if (key in alreadySent) continue
            out += Reminder(
                key = key,
                title = "Termin ${Time.hm(q.dueAt)} — ${q.title}",
                text = "Zostało ${Time.span(left)}" +
                    (q.estimateMin?.let { ", zajmie ~$it min" } ?: "") +
                    ". Zacznij teraz albo ustaw nowy termin w zakładce Terminy. Więcej nie przypomnę.",
                policy = "deadline_2h",
                questUid = q.uid,
            )
        }
        // Fixed reminders are added first, so they win under the cap. For example, with sentToday
        // = 4 at most 2 are returned.
        return out.take(DAILY_CAP - sentToday)
    }

    /**
     * Linie o terminach: co dziś (najwyżej trzy, bez stałych) i ile po terminie.
     */
    fun deadlineLines(view: Deadlines.View, now: Long): List<String> {
        val lines = mutableListOf<String>()
        // FIXED items are dropped before counting, so the "more" line counts only the other kinds.
        val today = view.buckets[Deadlines.Bucket.TODAY].orEmpty()
            .filter { q -> q.type != QuestType.FIXED }
        for (q in today.take(3)) {
            val hour = if (q.dueAt != null && timed(q.dueAt)) " (do ${Time.hm(q.dueAt)})" else ""
            lines += "📌 Dziś: ${q.title}$hour"
        }
        // For example, 5 items today give three lines plus "…i 2 więcej".
        if (today.size > 3) lines += "📌 …i ${today.size - 3} więcej w zakładce Terminy"
        if (view.overdue.isNotEmpty()) {
            lines += "🧹 Po terminie: ${view.overdue.size} — przegląd w Terminach, ~10 s na sztukę"
        }
        return lines
    }

    /** Briefing: sprawy zdrowotne za 1 lub 3 dni oraz całodniowe stałe na dziś i jutro. */
    fun briefingLines(quests: List<Quest>, now: Long): List<String> {
        val today = Time.startOfDay(now)
        return quests
            .filter { it.type == QuestType.FIXED && it.dueAt != null && it.state == QuestState.OPEN }
            .sortedBy { it.dueAt }
            .mapNotNull { q ->
                val days = Math.round((Time.startOfDay(q.dueAt!!) - today) / 86_400_000.0).toInt()
                // The health branch is checked first, so a HEALTH all-day quest due tomorrow gets
                // the health line. Past items (days < 0) give nothing.
                when {
                    q.realm == Realm.HEALTH && days in setOf(1, 3) ->
                        "🩺 ${q.title} — za $days ${if (days == 1) "dzień" else "dni"} (${Time.fmt(q.dueAt)})"
                    q.allDay && days == 1 -> "📅 Jutro: ${q.title}"
                    q.allDay && days == 0 -> "📅 Dziś: ${q.title}"
                    else -> null
                }
            }
    }
}
