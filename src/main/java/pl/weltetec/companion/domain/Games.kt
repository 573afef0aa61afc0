/*
 * Buckets LUNETA quests into per-game groups with period sections for display. gameOf and periodOf
 * read the game and period from externalId; groups filters by source and state, splits each game's
 * quests across every Period entry, drops empty sections and then empty groups, and orders what
 * remains. label is a separate display helper for titles.
 */
package pl.weltetec.companion.domain

/**
 * Daily/weekly/event quests from Source.LUNETA, grouped by game with a sub-grouping by period.
 *
 * externalId is split on '|': the first field is the game, the third the period key
 * ("event…" → EVENT, "yyyy-Www" → WEEKLY, "yyyy-MM-dd" → DAILY).
 * A title may carry a reward suffix ("Title // reward") which is stripped for display.
 */
object Games {

    enum class Period(val label: String) { DAILY("Dzienne"), WEEKLY("Tygodniowe"), EVENT("Event"), OTHER("Inne") }

    data class Section(val period: Period, val open: List<Quest>, val done: List<Quest>)

    data class Group(val game: String, val sections: List<Section>) {
        /**
         * Counts only open quests that passed the now filter in groups, so expired ones never add
         * to it.
         */
        val open: Int get() = sections.sumOf { it.open.size }
        /**
         * Open plus done after filtering, so hidden expired quests are not part of the total.
         */
        val total: Int get() = sections.sumOf { it.open.size + it.done.size }
    }

    fun isGame(q: Quest): Boolean = q.source == Source.LUNETA

    /**
     * For example "g1|a|event1" gives "g1"; an id with no '|' is returned whole; a null id or
     * blank first field gives "?".
     */
    fun gameOf(q: Quest): String =
        q.externalId?.substringBefore('|')?.takeIf { it.isNotBlank() } ?: "?"

    fun periodOf(q: Quest): Period {
        // An id with fewer than three '|' fields, or no id at all, lands in OTHER.
        val tag = q.externalId?.split('|')?.getOrNull(2) ?: return Period.OTHER
        return when {
            // The event prefix is checked first, so it wins over any week or day pattern.
            tag.startsWith("event") -> Period.EVENT
            tag.matches(Regex("\\d{4}-W\\d{1,2}")) -> Period.WEEKLY
            tag.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> Period.DAILY
            else -> Period.OTHER
        }
    }

    /**
     * A title without " // " is returned whole, only trimmed; "Boss // 50 gems" becomes "Boss".
     */
    fun label(q: Quest): String = q.title.substringBefore(" // ").trim()

    /**
     * Game quests grouped by game, then period, [now]-aware: a quest whose [Quest.dueAt] has passed
     * (yesterday's daily, last week's) is hidden from every section. Within each section: open quests
     * by priority (highest first) then due date, done quests in input order; groups ordered by [order]
     * (id positions) then by game name. Dropped / cancelled quests are excluded outright.
     */
    fun groups(quests: List<Quest>, now: Long, order: List<String> = emptyList()): List<Group> {
        val gameQuests = quests.filter { isGame(it) && it.state != QuestState.DROPPED && it.state != QuestState.CANCELLED }
        // Groups are sorted later by their position in order; games missing from order get
        // Int.MAX_VALUE, so they follow all listed games alphabetically.
        return gameQuests.groupBy { gameOf(it) }.map { (g, list) ->
            val sections = Period.entries.mapNotNull { period ->
                val inPeriod = list.filter { periodOf(it) == period }
                // OPEN and ACTIVE both count as open; equal priorities fall back to dueAt, and
                // quests without one sort last.
                val open = inPeriod.filter { (it.state == QuestState.OPEN || it.state == QuestState.ACTIVE) && isCurrent(now, it) }
                    .sortedWith(compareByDescending<Quest> { it.priority }.thenBy { it.dueAt ?: Long.MAX_VALUE })
                val done = inPeriod.filter { it.state == QuestState.DONE && isCurrent(now, it) }
                // Returning null removes the period, so a game whose quests are all expired ends
                // with no sections and its group is filtered out.
                if (open.isEmpty() && done.isEmpty()) null else Section(period, open, done)
            }
            Group(g, sections)
        }.filter { it.sections.isNotEmpty() }
            .sortedWith(compareBy<Group> { order.indexOf(it.game).let { i -> if (i < 0) Int.MAX_VALUE else i } }.thenBy { it.game })
    }

    /** A quest is current unless its period has passed (dueAt <= now). No due date = always current. */
    private fun isCurrent(now: Long, q: Quest): Boolean = q.dueAt == null || q.dueAt > now
}
