/*
 * Turns one line of free text into a quest draft: parse splits it on whitespace and walks the
 * tokens left to right. Each position is first offered to matchRecurrence, then to a fixed chain
 * of tag, flag, priority, estimate, date and time rules, and any unrecognized token is kept as a
 * title word. matchRecurrence and weekdayList return how many tokens they consumed so that parse
 * can skip them, and only the first recurrence phrase is taken. After the walk, date, time and
 * recurrence are combined into a due time in Time.zone. Type, realm and category then fall back in
 * a fixed order.
 */
package pl.weltetec.companion.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/**
 * Parser ciągu wpisanego przez gracza: wyciąga tytuł, obszar, typ, szacowany czas,
 * termin i cykliczność ze słów kluczowych (pl) + mini-składni (#tag, !typ, p1–p4, !!, 60m, 2h).
 */
object QuickAdd {

    /**
     * Result of parse: estimateMin is in minutes, and dueAt is epoch milliseconds, or null when no
     * date, time or recurrence was found. recognized holds the display label of every rule that
     * fired, in input order.
     */
    data class Parsed(
        val title: String,
        val type: QuestType,
        val realm: Realm,
        val estimateMin: Int?,
        val dueAt: Long?,
        val priority: Int,          // 1..4
        val recognized: List<String>, // co program rozpoznał
        val category: Category? = null,         // rozpoznana lub wymuszona kategoria
        val recurrence: Recurrence? = null,     // reguła cykliczna, np. „co dzień" / „co 2 tygodnie"
    )

    /**
     * Keys are tag names without the leading #, matched after lowercasing; several words, with and
     * without Polish diacritics, lead to the same realm.
     */
    private val realmTags = mapOf(
        "praca" to Realm.WORK, "work" to Realm.WORK,
        "www" to Realm.WEB, "strony" to Realm.WEB, "web" to Realm.WEB,
        "granulat" to Realm.TRADE, "sprzedaz" to Realm.TRADE, "sprzedaż" to Realm.TRADE,
        "dom" to Realm.HOME, "warsztat" to Realm.HOME, "pokoj" to Realm.HOME, "pokój" to Realm.HOME,
        "rodzina" to Realm.FAMILY, "dzieci" to Realm.FAMILY,
        "zdrowie" to Realm.HEALTH, "lekarz" to Realm.HEALTH,
        "gry" to Realm.GAMING, "gaming" to Realm.GAMING,
        "ja" to Realm.PERSONAL, "osobiste" to Realm.PERSONAL,
    )

    /**
     * Keys are flag names without the leading !, so "!czeka" sets WAITING.
     */
    private val typeFlags = mapOf(
        "fixed" to QuestType.FIXED, "stale" to QuestType.FIXED, "stałe" to QuestType.FIXED,
        "czeka" to QuestType.WAITING, "waiting" to QuestType.WAITING,
        "opcja" to QuestType.OPTIONAL, "optional" to QuestType.OPTIONAL,
    )

    /**
     * Short and full weekday names, with and without diacritics and in accusative forms such as
     * "środę"; shared by single-day dates and recurring day lists.
     */
    private val weekdays = mapOf(
        "pn" to DayOfWeek.MONDAY, "pon" to DayOfWeek.MONDAY,
        "poniedzialek" to DayOfWeek.MONDAY, "poniedziałek" to DayOfWeek.MONDAY,
        "wt" to DayOfWeek.TUESDAY, "wtorek" to DayOfWeek.TUESDAY,
        "sr" to DayOfWeek.WEDNESDAY, "śr" to DayOfWeek.WEDNESDAY, "sroda" to DayOfWeek.WEDNESDAY,
        "środa" to DayOfWeek.WEDNESDAY, "środę" to DayOfWeek.WEDNESDAY,
        "czw" to DayOfWeek.THURSDAY, "czwartek" to DayOfWeek.THURSDAY,
        "pt" to DayOfWeek.FRIDAY, "piatek" to DayOfWeek.FRIDAY, "piątek" to DayOfWeek.FRIDAY,
        "sob" to DayOfWeek.SATURDAY, "sobota" to DayOfWeek.SATURDAY, "sobotę" to DayOfWeek.SATURDAY,
        "nd" to DayOfWeek.SUNDAY, "niedz" to DayOfWeek.SUNDAY, "niedziela" to DayOfWeek.SUNDAY,
        "niedzielę" to DayOfWeek.SUNDAY,
    )

    /**
     * Digits with a minutes or hours suffix, e.g. "45m", "45min" or "2h"; at most three digits, so
     * up to 999 of either unit.
     */
    private val estimate = Regex("""^(\d{1,3})(m|min|h)$""")
    /**
     * Hour with optional two-digit minutes after ':' or '.', e.g. "7", "7:05" or "18.30"; ranges
     * are checked later in parseClock.
     */
    private val clock = Regex("""^(\d{1,2})(?:[:.](\d{2}))?$""")
    /**
     * Day then month, e.g. "12.05" is the 12th of May.
     */
    private val dayMonth = Regex("""^(\d{1,2})\.(\d{1,2})$""")

    // Jednostki we frazach „co dzień" / „co 2 tygodnie".
    private val units = mapOf(
        "dzień" to Recurrence.Freq.DAILY, "dzien" to Recurrence.Freq.DAILY,
        "dni" to Recurrence.Freq.DAILY, "dziennie" to Recurrence.Freq.DAILY,
        "tydzień" to Recurrence.Freq.WEEKLY, "tydzien" to Recurrence.Freq.WEEKLY,
        "tydz" to Recurrence.Freq.WEEKLY, "tyg" to Recurrence.Freq.WEEKLY,
        "tygodnie" to Recurrence.Freq.WEEKLY, "tygodni" to Recurrence.Freq.WEEKLY,
        "miesiąc" to Recurrence.Freq.MONTHLY, "miesiac" to Recurrence.Freq.MONTHLY,
        "mies" to Recurrence.Freq.MONTHLY,
        "miesiące" to Recurrence.Freq.MONTHLY, "miesiace" to Recurrence.Freq.MONTHLY,
        "miesięcy" to Recurrence.Freq.MONTHLY, "miesiecy" to Recurrence.Freq.MONTHLY,
        "rok" to Recurrence.Freq.YEARLY, "roku" to Recurrence.Freq.YEARLY,
        "lata" to Recurrence.Freq.YEARLY, "lat" to Recurrence.Freq.YEARLY,
    )
    /**
     * Single words that alone form a recurrence with the default interval.
     */
    private val oneWord = mapOf(
        "codziennie" to Recurrence(Recurrence.Freq.DAILY),
        "cotygodniowo" to Recurrence(Recurrence.Freq.WEEKLY),
        "tygodniowo" to Recurrence(Recurrence.Freq.WEEKLY),
        "comiesięcznie" to Recurrence(Recurrence.Freq.MONTHLY),
        "comiesiecznie" to Recurrence(Recurrence.Freq.MONTHLY),
        "miesięcznie" to Recurrence(Recurrence.Freq.MONTHLY),
        "miesiecznie" to Recurrence(Recurrence.Freq.MONTHLY),
        "corocznie" to Recurrence(Recurrence.Freq.YEARLY),
    )
    /**
     * Spelled-out counts accepted in place of digits after "co", as in "co dwa tygodnie".
     */
    private val numbers = mapOf(
        "dwa" to 2, "drugi" to 2, "drugą" to 2, "druga" to 2, "drugie" to 2,
        "trzy" to 3, "trzeci" to 3, "trzecią" to 3,
        "cztery" to 4, "czwarty" to 4,
    )
    /**
     * Forms of "every" that, alone or after "w", open a list of weekdays.
     */
    private val every = setOf("każdy", "każdą", "każde", "kazdy", "kazda", "kazdą", "kazde")

    /**
     * now fixes both today and the current clock time, so every relative word and bare time
     * depends on it.
     */
    fun parse(input: String, now: Long, forced: Category? = null): Parsed {
        val tokens = input.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val words = mutableListOf<String>()
        val recognized = mutableListOf<String>()
        var realm: Realm? = null
        var category: Category? = null
        var type: QuestType? = null
        var est: Int? = null
        var priority = 1
        var date: LocalDate? = null
        var time: LocalTime? = null
        var recurrence: Recurrence? = null
        val today = Instant.ofEpochMilli(now).atZone(Time.zone).toLocalDate()

        var i = 0
        while (i < tokens.size) {
            val raw = tokens[i]
            // Matching uses the lowercased t, while raw is what goes into the title, so title
            // words keep their original case.
            val t = raw.lowercase()
            // Rozpoznana fraza cykliczna zużywa wszystkie swoje tokeny naraz
            // (także nic-niemówiące „co"/„co 2") — inaczej „co 2 tygodnie"
            // zostawia w tytule niejednoznaczne jeszcze „co".
            val match = if (recurrence == null) matchRecurrence(tokens, i) else null
            if (match != null) {
                val (rec, len) = match
                recurrence = rec
                recognized.add("🔁 ${rec.label()}")
                // Together with the i++ below, this advances past all len tokens, e.g. 3 for "co 2
                // tygodnie".
                i += len - 1
                i++
                continue
            }
            when {
                // A tag may name both a realm and a category, and both are then set; a tag that is
                // neither stays in the title.
                t.startsWith("#") && (t.drop(1) in realmTags || Category.byTag(t.drop(1)) != null) -> {
                    realmTags[t.drop(1)]?.let { realm = it; recognized.add("obszar: ${t.drop(1)}") }
                    Category.byTag(t.drop(1))?.let { category = it; recognized.add("kategoria: ${it.label}") }
                }
                t.startsWith("!") && t.drop(1) in typeFlags -> { type = typeFlags.getValue(t.drop(1)); recognized.add("typ: ${type.name}") }
                // p1 is the highest: 5 - 1 gives 4, while p4 gives 1, the same as the default.
                t.matches(Regex("""^p[1-4]$""")) -> { priority = 5 - t[1].digitToInt(); recognized.add("priorytet $t") }
                // Not caught by the flag rule above, since "!" is not a key of typeFlags.
                t == "!!" -> { priority = 4; recognized.add("pilne") }
                t.matches(estimate) -> {
                    val m = estimate.find(t)!!; val n = m.groupValues[1].toInt()
                    // E.g. "2h" gives 120 and "90m" gives 90.
                    est = if (m.groupValues[2] == "h") n * 60 else n
                    recognized.add("szacunek: $est min")
                }
                t == "dzis" || t == "dziś" -> { date = today; recognized.add("dziś") }
                t == "jutro" -> { date = today.plusDays(1); recognized.add("jutro") }
                t == "pojutrze" -> { date = today.plusDays(2); recognized.add("pojutrze") }
                // TemporalAdjusters.next is strictly after today, so "pt" typed on a Friday means
                // the Friday a week later.
                t in weekdays -> { date = today.with(TemporalAdjusters.next(weekdays.getValue(t))); recognized.add("dzień: $t") }
                (t == "w" || t == "we") && i + 1 < tokens.size && tokens[i + 1].lowercase() in weekdays -> {
                    // The extra i++ skips the weekday token, so "w pt" is consumed as one date.
                    date = today.with(TemporalAdjusters.next(weekdays.getValue(tokens[i + 1].lowercase())))
                    recognized.add("dzień: ${tokens[i + 1].lowercase()}"); i++
                }
                // This rule is tried before the bare clock rule, so a dotted token that is a valid
                // day and month, such as "12.05", becomes a date, not 12:05.
                t.matches(dayMonth) -> {
                    val m = dayMonth.find(t)!!
                    // An impossible day or month, e.g. "31.02", makes LocalDate.of throw, and
                    // runCatching turns that into null.
                    val d = runCatching { LocalDate.of(today.year, m.groupValues[2].toInt(), m.groupValues[1].toInt()) }.getOrNull()
                    // A date already past this year moves to next year: on 10 June, "5.03" gives 5
                    // March of the following year.
                    if (d != null) { date = if (d.isBefore(today)) d.plusYears(1) else d; recognized.add("data: $t") }
                    // Not a date, such as "14.30": tried as a time, else it stays in the title.
                    else parseClock(t)?.let { time = it; recognized.add("godz. $t") } ?: words.add(raw)
                }
                (t == "o" || t == "na") && i + 1 < tokens.size && tokens[i + 1].matches(clock) -> {
                    // Only after "o" or "na" is a bare hour like "7" a time. With an out-of-range
                    // value such as "o 25", "o" stays a word and the next token goes back to the
                    // loop.
                    val tm = parseClock(tokens[i + 1]); if (tm != null) { time = tm; recognized.add("godz. ${tokens[i + 1]}"); i++ } else words.add(raw)
                }
                // Without "o" or "na", a time needs a ':' or '.', so lone numbers stay in the
                // title.
                t.matches(clock) && t.contains(Regex("[:.]")) -> {
                    val parsed = parseClock(t)
                    if (parsed != null) { time = parsed; recognized.add("godz. $t") } else words.add(raw)
                }
                else -> words.add(raw)
            }
            i++
        }
        // A time with no date points to its next occurrence: at 14:00, "o 9" means tomorrow at
        // 9:00 and "o 16" means today. With a recurrence, the day comes from the rule instead.
        if (time != null && date == null && recurrence == null) {
            date = if (time!!.isAfter(Instant.ofEpochMilli(now).atZone(Time.zone).toLocalTime())) today else today.plusDays(1)
        }
        val dueAt = when {
            // An explicit date wins over a recurrence, and a missing time defaults to 23:59 of
            // that day.
            date != null -> date.atTime(time ?: LocalTime.of(23, 59)).atZone(Time.zone).toInstant().toEpochMilli()
            // With only a recurrence, Recurrence.first receives the parsed hour and minute, or
            // 23:59 when none was given.
            recurrence != null -> recurrence.first(now, (time ?: LocalTime.of(23, 59)).hour, (time ?: LocalTime.of(23, 59)).minute)
            else -> null
        }
        // Wymuszona kategoria wygrywa z rozpoznaną w tekście.
        if (forced != null) category = forced
        // Reguła cykliczna dostaje kotwicę w wyliczonym terminie.
        if (dueAt != null) recurrence = recurrence?.anchoredTo(dueAt)
        // Typ: jawna flaga, potem typ kategorii, potem termin.
        val finalType = type ?: category?.type ?: if (dueAt != null) QuestType.DEADLINE else QuestType.FLEXIBLE
        // If every token was recognized, the whole trimmed input becomes the title, so the title
        // is not blank for non-blank input.
        val title = words.joinToString(" ").ifBlank { input.trim() }
        // Realm falls back from an explicit tag to the category's realm, then to PERSONAL.
        return Parsed(title, finalType, realm ?: category?.realm ?: Realm.PERSONAL, est, dueAt, priority, recognized, category, recurrence)
    }

    /**
     * Minutes default to 0 when absent; hours outside 0..23 or minutes outside 0..59 give null,
     * e.g. "24:00".
     */
    private fun parseClock(s: String): LocalTime? {
        val m = clock.find(s) ?: return null
        val h = m.groupValues[1].toInt(); val min = (m.groupValues[2].ifEmpty { "0" }).toInt()
        return if (h in 0..23 && min in 0..59) LocalTime.of(h, min) else null
    }

    /**
     * Returns the token at i + k, lowercased and with trailing dots removed, so "pon." matches
     * "pon"; past the end of the list it returns null.
     */
    private fun rtok(tokens: List<String>, i: Int, k: Int) =
        tokens.getOrNull(i + k)?.lowercase()?.trimEnd('.')

    /** Wzorzec cykliczny zaczynający w [i]: „codziennie", „co dzień",
     *  „co 2 tygodnie", „w każdy pon i pt", „w dni powszednie".
     *  Zwraca regułę + liczbę zużytych tokenów. */
    private fun matchRecurrence(tokens: List<String>, i: Int): Pair<Recurrence, Int>? {
        // Each return pairs the rule with the number of tokens used, and parse adds that number to
        // its index.
        val first = rtok(tokens, i, 0) ?: return null
        oneWord[first]?.let { return it to 1 }
        // „w dni robocze" / „dni powszednie" — z „w" lub bez
        if ((first == "w" && rtok(tokens, i, 1) == "dni") || first == "dni") {
            when {
                // The word after "dni" sits one token later when "w" leads.
                rtok(tokens, i, if (first == "w") 2 else 1) in setOf("robocze", "powszednie") ->
                    return Recurrence(Recurrence.Freq.WEEKLY, days = Recurrence.WORKDAYS) to (if (first == "w") 3 else 2)
            }
        }
        // Weekends match with or without a leading "w", using two or one tokens.
        if ((first == "w" && rtok(tokens, i, 1) == "weekendy") || first == "weekendy")
            return Recurrence(Recurrence.Freq.WEEKLY, days = Recurrence.WEEKEND) to (if (first == "w") 2 else 1)
        // lead is how many tokens come before the weekday list; any other opening word means no
        // recurrence starts here.
        val lead = when {
            first == "co" -> 1
            first in every -> 1
            first == "w" && rtok(tokens, i, 1) in every -> 2
            else -> return null
        }
        if (first == "co") {
            // "co dzień" is daily with the default interval and uses two tokens.
            units[rtok(tokens, i, 1)]?.let { return Recurrence(it) to 2 }
            // The count may be digits or a word from numbers: "co 2 tygodnie" gives WEEKLY every 2
            // using three tokens. A count outside 1..365 is not taken as a count.
            val n = rtok(tokens, i, 1)?.toIntOrNull() ?: numbers[rtok(tokens, i, 1)]
            if (n != null && n in 1..365)
                units[rtok(tokens, i, 2)]?.let { return Recurrence(it, n) to 3 }
        }
        // Otherwise a weekday list must follow. For example, "w każdy pon i pt" uses lead 2 plus 3
        // list tokens, five in all, giving weekly on Monday and Friday.
        val days = weekdayList(tokens, i + lead) ?: return null
        return Recurrence(Recurrence.Freq.WEEKLY, days = days.first) to (lead + days.second)
    }

    /** Lista dni „pon, śr i piątek" zaczynająca w [from]; zwraca dni + liczbę tokenów. */
    private fun weekdayList(tokens: List<String>, from: Int): Pair<Set<DayOfWeek>, Int>? {
        // The linked set keeps days in input order and drops repeats.
        val days = linkedSetOf<DayOfWeek>()
        var i = from
        while (i < tokens.size) {
            // One token may hold several comma-joined names, as in "pon,śr"; a token with any
            // unknown name ends the list.
            val names = tokens[i].lowercase().trim(',').split(',').filter { it.isNotEmpty() }
            val resolved = names.map { weekdays[it] }
            if (names.isEmpty() || resolved.any { it == null }) break
            days.addAll(resolved.filterNotNull())
            i++
            val sep = tokens.getOrNull(i)?.lowercase()
            // The list continues only over a standalone "i" or "," token.
            if (sep != "i" && sep != ",") break
            val next = tokens.getOrNull(i + 1)?.lowercase()?.trim(',')?.split(',')
            // The separator is consumed only when the token after it is made entirely of weekday
            // names, so a trailing "i" is left for the caller.
            if (next == null || !next.all { it in weekdays }) break
            i++
        }
        // The count covers the day tokens and separators from from onward; when no day was found,
        // the result is null.
        return if (days.isEmpty()) null else days to (i - from)
    }
}
