/*
 * Feeds Polish quick-add lines to QuickAdd.parse with one fixed NOW. Each test checks the title
 * that is left and the tags, type, priority, estimate, due time and recurrence taken out of the
 * line. RecurrenceTest then checks Recurrence on its own: its RRULE text, its label, and its first
 * and next occurrence. The expected dates fit NOW being Wednesday 2025-03-12, after 9:00 and
 * before 14:30.
 */
package pl.weltetec.companion.domain

import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickAddTest {
    /**
     * Every parse in this class uses the same NOW, so the expected dates below never move.
     */
    private fun parse(s: String) = QuickAdd.parse(s, NOW)

    @Test fun tagsTypePriorityDurationAndTime() {
        val p = parse("Rachunek za prąd #dom jutro o 18 45m p2")
        assertEquals("Rachunek za prąd", p.title)
        assertEquals(Realm.HOME, p.realm)
        assertEquals(Category.HOME, p.category)
        assertEquals(45, p.estimateMin)
        // "p2" gives priority 3, and below "!!" gives 4; "45m" and "2h" become 45 and 120 minutes.
        assertEquals(3, p.priority)
        // "jutro o 18" is the day after NOW at 18:00, and a line with a due time is typed
        // DEADLINE.
        assertEquals(at("2025-03-13T18:00"), p.dueAt)
        assertEquals(QuestType.DEADLINE, p.type)

        val w = parse("Odpisać !czeka !! 2h")
        assertEquals(QuestType.WAITING, w.type)
        assertEquals(4, w.priority)
        assertEquals(120, w.estimateMin)
        // A lone "#" is no tag, and no category has a blank key.
        assertEquals("Coś #", parse("Coś #").title)
        assertNull(parse("Coś #").category)
        assertNull(Category.byKey(""))
    }

    @Test fun daysAndTimes() {
        // A day or date given without an hour is due at 23:59 of that day.
        assertEquals(at("2025-03-14T23:59"), parse("x w pt").dueAt)
        assertEquals(at("2025-03-19T23:59"), parse("x śr").dueAt) // never today
        assertEquals(at("2025-05-12T23:59"), parse("x 12.05").dueAt)
        assertEquals(at("2026-03-05T23:59"), parse("x 5.03").dueAt) // past this year → next year
        assertEquals(at("2025-03-13T09:00"), parse("x o 9").dueAt) // 9:00 passed → tomorrow
        assertEquals(at("2025-03-12T14:30"), parse("x 14:30").dueAt)
        assertEquals(at("2025-03-12T14:30"), parse("x 14.30").dueAt) // no month 30 → a time
        // An hour of 25 or a date of 31.02 is not valid, so the text stays in the title.
        assertEquals("x o 25", parse("x o 25").title)
        assertEquals("x 31.02", parse("x 31.02").title)
    }

    @Test fun recurrencePhrases() {
        // The days, "o 7" and the phrase words are all cut from the title. The first due is the
        // next Monday or Friday after NOW, which is Friday 03-14 at 7:00.
        val gym = parse("Siłownia w każdy pon i pt o 7")
        assertEquals("Siłownia", gym.title)
        assertEquals(Recurrence(Recurrence.Freq.WEEKLY, days = setOf(MONDAY, FRIDAY)), gym.recurrence)
        assertEquals(at("2025-03-14T07:00"), gym.dueAt)
        assertTrue(gym.recognized.contains("🔁 pn, pt"))
        val two = parse("Podlać co 2 tygodnie")
        assertEquals("Podlać", two.title)
        assertEquals(Recurrence(Recurrence.Freq.WEEKLY, 2), two.recurrence)
        // "w dni robocze" gives a rule whose days equal Recurrence.WORKDAYS.
        assertEquals(Recurrence.WORKDAYS, parse("Raport w dni robocze").recurrence?.days)
        // MONTHLY is anchored to the computed due day.
        assertEquals(12, parse("Czynsz co miesiąc").recurrence?.monthDay)
    }

    @Test fun emptyLine() {
        // Whitespace alone gives an empty title, FLEXIBLE type, no due and nothing recognized.
        val p = parse("   ")
        assertEquals("", p.title)
        assertEquals(QuestType.FLEXIBLE, p.type)
        assertNull(p.dueAt)
        assertTrue(p.recognized.isEmpty())
    }
}

class RecurrenceTest {
    @Test fun rruleRoundTripAndLabel() {
        val r = Recurrence(Recurrence.Freq.WEEKLY, 2, setOf(FRIDAY, MONDAY))
        // BYDAY is written in week order, MO before FR, whatever order the set was given in.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR", r.rrule())
        // parse reads the text with or without the "RRULE:" prefix.
        assertEquals(r, Recurrence.parse("RRULE:" + r.rrule()))
        val m = Recurrence(Recurrence.Freq.MONTHLY, monthDay = 31)
        assertEquals(m, Recurrence.parse(m.rrule()))
        assertEquals("pn, pt", Recurrence(Recurrence.Freq.WEEKLY, days = setOf(MONDAY, FRIDAY)).label())
        // A quest's recurrence string is read back through its repeat property.
        assertEquals(Recurrence(Recurrence.Freq.DAILY, 3), quest("q").copy(recurrence = "FREQ=DAILY;INTERVAL=3").repeat)
        // Without FREQ there is no rule, so parse gives null.
        assertNull(Recurrence.parse("INTERVAL=2"))
    }

    @Test fun nextAndFirst() {
        val monFri = Recurrence(Recurrence.Freq.WEEKLY, days = setOf(MONDAY, FRIDAY))
        // From Wednesday NOW the first Monday or Friday at 8:00 is Friday 03-14; next from that
        // slot gives Monday 03-17.
        assertEquals(at("2025-03-14T08:00"), monFri.first(NOW, 8, 0))
        assertEquals(at("2025-03-17T08:00"), monFri.next(at("2025-03-14T08:00"), NOW))
        // Skipped periods are jumped over, the time of day is kept.
        assertEquals(at("2025-03-13T07:30"), Recurrence(Recurrence.Freq.DAILY).next(at("2025-03-01T07:30"), NOW))
        // Month days past the month's end are clipped.
        val end = Recurrence(Recurrence.Freq.MONTHLY, monthDay = 31)
        // January 31 plus one month lands on February 28, because February has no day 31.
        assertEquals(at("2025-02-28T09:00"), end.next(at("2025-01-31T09:00"), at("2025-02-01T00:00")))
        // A new monthly series starts on its day of the month, weeks ahead if need be.
        assertEquals(at("2025-03-31T09:00"), end.first(NOW, 9, 0))
    }
}
