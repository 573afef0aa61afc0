/*
 * Builds the score as a list of labelled parts, each added only when its threshold is crossed,
 * then sums the points and clamps the total, so the parts explain the value; advice returns a
 * fixed message for 60 and above.
 */
package pl.weltetec.companion.domain

/**
 * One chaos score (0–100) computed from the quest list, the clock, today's swaps and open
 * questlines. Deliberate drops in the last week lower it.
 */
object Chaos {

    data class Input(
        val now: Long,
        val quests: List<Quest>,
        val swapsToday: Int,
        val openQuestlines: Int,
    )

    data class Part(val label: String, val points: Int)
    data class Reading(val value: Int, val parts: List<Part>)

    fun read(i: Input): Reading {
        val parts = mutableListOf<Part>()
        /**
         * Growth quests are excluded everywhere; this open set holds OPEN and ACTIVE quests.
         */
        val open = i.quests.filter { !it.isGrowth && (it.state == QuestState.OPEN || it.state == QuestState.ACTIVE) }

        // Overdue deadlines weigh the most.
        val overdue = open.count { it.type == QuestType.DEADLINE && it.dueAt?.let { d -> d < i.now } == true }
        /**
         * Each overdue deadline adds 8, so three overdue give 24.
         */
        if (overdue > 0) parts += Part("po terminie: $overdue", overdue * 8)

        val weekMs = 7 * Rules.DAY
        val weekAgo = i.now - weekMs
        val addedWeek = i.quests.count { !it.isGrowth && it.createdAt >= weekAgo && it.source == Source.MANUAL }
        val closedWeek = i.quests.count {
            !it.isGrowth && (it.state == QuestState.DONE || it.state == QuestState.DROPPED) &&
                (it.doneAt ?: 0L) >= weekAgo
        }
        /**
         * Only manual additions count, while closing includes drops; a null doneAt counts as 0, so
         * it never falls in the week. Example: 5 added and 2 closed give 6.
         */
        if (addedWeek > closedWeek) parts += Part("7 dni: dodane $addedWeek > zamknięte $closedWeek", (addedWeek - closedWeek) * 2)

        val activeCount = open.count { it.state == QuestState.ACTIVE }
        /**
         * One active quest is free, so three active give 12.
         */
        if (activeCount > 1) parts += Part("zaczęte naraz: $activeCount", (activeCount - 1) * 6)

        if (i.swapsToday > 2) parts += Part("zamiany dziś: ${i.swapsToday}", (i.swapsToday - 2) * 3)
        if (i.openQuestlines > 3) parts += Part("otwarte questline: ${i.openQuestlines}", (i.openQuestlines - 3) * 5)

        val backlog = open.count { !it.isGrowth && (it.type == QuestType.FLEXIBLE || it.type == QuestType.OPTIONAL) }
        /**
         * Integer division: 25 items give 2 points, 21 give 0.
         */
        if (backlog > 20) parts += Part("backlog: $backlog", (backlog - 20) / 2)

        val droppedWeek = i.quests.count {
            !it.isGrowth && it.state == QuestState.DROPPED && (it.doneAt ?: 0L) >= weekAgo
        }
        if (droppedWeek > 0) parts += Part("świadomie porzucone (7 dni): $droppedWeek", -droppedWeek * 3)

        val raw = parts.sumOf { it.points }
        /**
         * A negative drop part can cancel others, but the total never leaves 0–100; parts keep
         * their raw points.
         */
        return Reading(raw.coerceIn(0, 100), parts)
    }

    fun advice(value: Int): String = when {
        value >= 60 -> "Nie otwieraj dziś nowej questline. Zamknij jedną małą rzecz."
        value >= 30 -> ""
        else -> ""
    }
}
