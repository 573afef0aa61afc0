/*
 * Checks planning rules on fixture quests at NOW: the deadline view with its time buckets and game
 * summary, and the DecisionEngine plan with its free window, slots and warnings. It also covers
 * reminder keys with de-duplication, the daily cap and quiet hours, the day count in the briefing,
 * progression levels, the chaos score and the widget text.
 */
package pl.weltetec.companion.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanningTest {
    private val hour = 3_600_000L

    /**
     * The fixed meeting that began 30 minutes ago still counts as today because its endAt is
     * ahead. The fixed event three hours back with no end, the DONE quest, beyond and the WELTETEC
     * copy srv stay out of every bucket checked here.
     */
    @Test fun deadlineBuckets() {
        val local = quest("Podatek", QuestType.DEADLINE, dueAt = NOW + 2 * hour)
        val v = Deadlines.view(listOf(
            quest("late", QuestType.DEADLINE, dueAt = NOW - hour),
            quest("meet", QuestType.FIXED, dueAt = NOW - 30 * 60_000L).copy(endAt = NOW + hour),
            quest("gone", QuestType.FIXED, dueAt = NOW - 3 * hour),
            local, local.copy(uid = "srv", source = Source.WELTETEC),
            quest("tomorrow", QuestType.DEADLINE, dueAt = NOW + 24 * hour),
            quest("week", QuestType.DEADLINE, dueAt = NOW + 72 * hour),
            quest("later", QuestType.DEADLINE, dueAt = NOW + 240 * hour),
            quest("beyond", QuestType.DEADLINE, dueAt = NOW + 400 * hour),
            quest("done", QuestType.DEADLINE, dueAt = NOW - hour, state = QuestState.DONE),
            quest("nodate"),
            quest("game", QuestType.DEADLINE, dueAt = NOW + 24 * hour).copy(realm = Realm.GAMING),
        ), NOW)
        // A missing bucket reads as an empty list.
        fun uids(b: Deadlines.Bucket) = v.buckets[b].orEmpty().map { it.uid }
        assertEquals(listOf("late"), uids(Deadlines.Bucket.OVERDUE))
        assertEquals(listOf("meet", "Podatek"), uids(Deadlines.Bucket.TODAY))
        assertEquals(listOf("tomorrow"), uids(Deadlines.Bucket.TOMORROW))
        assertEquals(listOf("week"), uids(Deadlines.Bucket.WEEK))
        assertEquals(listOf("later"), uids(Deadlines.Bucket.LATER))
        // The GAMING quest is left out of the buckets and summarised as one line: its bucket, a
        // count of 1 and its due time.
        assertEquals(listOf(Deadlines.GameLine(Deadlines.Bucket.TOMORROW, 1, NOW + 24 * hour)), v.games)
        // Only the quest without a due time is counted in noDate.
        assertEquals(1, v.noDate)
    }

    /**
     * With the fixed event 40 minutes away, the free window is 30 minutes. The 60-minute deadline
     * gets a warning naming both durations, and the WAITING and fixed quests are reported on their
     * own lists.
     */
    @Test fun planFreeWindowCapAndWarnings() {
        val fixed = quest("Dentysta", QuestType.FIXED, dueAt = NOW + 40 * 60_000L)
        val big = quest("big", QuestType.DEADLINE, dueAt = NOW + 2 * hour, estimateMin = 60)
        val small = ('a'..'d').map { quest("$it", estimateMin = 10) }
        val waiting = quest("w", QuestType.WAITING)
        val p = DecisionEngine.plan(listOf(fixed, big, waiting) + small, DecisionEngine.Context(NOW))
        assertEquals(30, p.freeWindowMin)
        // Three 10-minute quests fill both the 30-minute window and the three now slots, so d
        // follows big in next.
        assertEquals(listOf("a", "b", "c"), p.now.map { it.quest.uid })
        assertEquals(listOf("big", "d"), p.next.map { it.quest.uid })
        assertEquals(listOf(waiting), p.waiting)
        assertEquals(listOf(fixed), p.fixedSoon)
        assertEquals(listOf("big"), p.warnings.map { it.questUid })
        assertTrue(p.warnings[0].text.contains("~60 min") && p.warnings[0].text.contains("30 min"))

        // Five minutes to a fixed event: the hard edge comes first; an unknown estimate counts as 15.
        val soon = fixed.copy(dueAt = NOW + 5 * 60_000L)
        // Five minutes before the fixed event nothing goes into now, and the fixed event's warning
        // comes before the deadline quest's.
        val hard = DecisionEngine.plan(listOf(soon, quest("u", QuestType.DEADLINE, dueAt = NOW + hour)), DecisionEngine.Context(NOW))
        assertTrue(hard.now.isEmpty())
        assertEquals(listOf("Dentysta", "u"), hard.warnings.map { it.questUid })
        assertTrue(hard.warnings[1].text.contains("~15 min"))

        // ACTIVE quests past the three slots of "now" stay in the plan, in "next".
        val busy = DecisionEngine.plan(('a'..'d').map { quest("$it", state = QuestState.ACTIVE) }, DecisionEngine.Context(NOW))
        // The first three active quests take the now slots.
        assertEquals(listOf("d"), busy.next.map { it.quest.uid })
    }

    /**
     * Reminders fire an hour before a FIXED quest and two hours before a DEADLINE. The end-of-day
     * and three-hour deadlines are not due yet. Each key joins the rule, the uid and the due time.
     */
    @Test fun remindersQuietHoursAndCap() {
        val qs = listOf(
            quest("fix", QuestType.FIXED, dueAt = NOW + hour),
            quest("dl", QuestType.DEADLINE, dueAt = NOW + 2 * hour, estimateMin = 20),
            quest("eod", QuestType.DEADLINE, dueAt = at("2025-03-12T23:59")),
            quest("far", QuestType.DEADLINE, dueAt = NOW + 3 * hour),
        )
        val r = ReminderPolicy.due(qs, NOW, emptySet(), 0)
        assertEquals(listOf("fixed60:fix:${NOW + hour}", "deadline2h:dl:${NOW + 2 * hour}"), r.map { it.key })
        assertTrue(r.all { ReminderPolicy.countsToCap(it.key) })
        // A key already sent is skipped.
        assertEquals(listOf("fix"), ReminderPolicy.due(qs, NOW, setOf(r[1].key), 0).map { it.questUid })
        // With five counted today only one more fits, and it is the first. At six none do.
        assertEquals(listOf("fix"), ReminderPolicy.due(qs, NOW, emptySet(), 5).map { it.questUid })
        assertTrue(ReminderPolicy.due(qs, NOW, emptySet(), 6).isEmpty())
        val night = at("2025-03-12T22:30")
        // At 22:30 even a FIXED quest an hour ahead is held back.
        assertTrue(ReminderPolicy.due(listOf(quest("n", QuestType.FIXED, dueAt = night + hour)), night, emptySet(), 0).isEmpty())

        // The briefing counts calendar days, also across the spring clock change (a 23-hour day).
        val visit = quest("Lekarz", QuestType.FIXED, dueAt = at("2025-03-31T09:00")).copy(realm = Realm.HEALTH)
        val lines = ReminderPolicy.briefingLines(listOf(visit), at("2025-03-28T10:00"))
        assertTrue(lines.toString(), lines.single().startsWith("🩺 Lekarz — za 3 dni"))
    }

    /**
     * Zero XP is level 0, 11 is still level 1 and 12 reaches level 2. Int.MAX_VALUE ends at
     * MAX_LEVEL at 100 percent.
     */
    @Test fun levels() {
        assertEquals(Progression.Level(0, 0, 3), Progression.level(0))
        assertEquals(Progression.Level(1, 8, 9), Progression.level(11))
        assertEquals(2, Progression.level(12).level)
        val max = Progression.level(Int.MAX_VALUE)
        assertEquals(Progression.MAX_LEVEL, max.level)
        assertEquals(100, max.percent)
    }

    @Test fun chaos() {
        // Creation time 30 days before NOW, shared by the chaos quests.
        val old = NOW - 30 * 24 * hour
        val qs = listOf(
            quest("o1", QuestType.DEADLINE, dueAt = NOW - hour, createdAt = old),
            quest("o2", QuestType.DEADLINE, dueAt = NOW - hour, createdAt = old, state = QuestState.ACTIVE),
            quest("a2", state = QuestState.ACTIVE, createdAt = old),
            quest("d", state = QuestState.DROPPED, createdAt = old).copy(doneAt = NOW - hour),
        )
        // overdue 2×8 + active 2 → 6 + swaps 4 → 6 + questlines 5 → 10 − one drop 3
        assertEquals(35, Chaos.read(Chaos.Input(NOW, qs, swapsToday = 4, openQuestlines = 5)).value)
        // Twenty overdue quests push the score to its ceiling of 100.
        val flood = (1..20).map { quest("x$it", QuestType.DEADLINE, dueAt = NOW - hour, createdAt = old) }
        assertEquals(100, Chaos.read(Chaos.Input(NOW, flood, 0, 0)).value)
    }

    /**
     * An ACTIVE top quest is marked with ▶. The second line joins its estimate, an overdue label
     * and the next fixed event's title, and the count of 2 shows as the badge.
     */
    @Test fun widgetText() {
        val top = quest("Raport", QuestType.DEADLINE, dueAt = NOW - hour, estimateMin = 30, state = QuestState.ACTIVE)
        val w = WidgetContent.of(top, quest("Dentysta", QuestType.FIXED, dueAt = NOW + 48 * hour), 2, false, NOW)
        assertEquals("▶ Raport", w.title)
        assertTrue(w.line2, w.line2.startsWith("~30 min · po terminie · ") && w.line2.endsWith(" Dentysta"))
        assertEquals("2", w.badge)
        assertTrue(w.canComplete)
        // With nothing to show and the flag true, the second line is a hint, and there is no badge
        // and no complete action.
        val empty = WidgetContent.of(null, null, 0, true, NOW)
        assertEquals("plan z sync.example", empty.line2)
        assertNull(empty.badge)
        assertFalse(empty.canComplete)
    }
}
