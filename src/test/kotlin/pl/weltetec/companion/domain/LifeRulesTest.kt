/*
 * Checks the life helpers on the fixed NOW clock: SMS classification with Polish dates, sleep
 * detection from screen on/off events, place visits from location samples, and call-log rules for
 * callbacks and follow-ups.
 */
package pl.weltetec.companion.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.weltetec.companion.domain.life.Calls
import pl.weltetec.companion.domain.life.Places
import pl.weltetec.companion.domain.life.Sleep
import pl.weltetec.companion.domain.life.SmsRules
import pl.weltetec.companion.domain.life.SmsRules.Kind

class LifeRulesTest {
    /**
     * Every message comes from the same sender and is received at NOW.
     */
    private fun sms(body: String) = SmsRules.classify("InPost", body, NOW)

    @Test fun smsClassifyWithPolishDates() {
        // An OTP is recognised but keeps neither the code nor a title.
        val otp = sms("Twój kod weryfikacyjny to 123456. Nie podawaj go nikomu.")
        assertEquals(Kind.OTP, otp.kind)
        assertNull(otp.secret)
        assertEquals("", otp.title)

        // The locker code goes into the title and the pickup code becomes the secret. day.month
        // plus an hour gives a timed due.
        val parcel = sms("Paczka czeka w paczkomacie KRA01A. Kod odbioru: 654321. Odbierz do 15.03 godz. 18:00")
        assertEquals(Kind.PARCEL, parcel.kind)
        assertEquals("654321", parcel.secret)
        assertEquals("Odebrać paczkę (KRA01A)", parcel.title)
        assertEquals(at("2025-03-15T18:00"), parcel.dueAt)
        assertTrue(parcel.hasTime)
        assertEquals(Kind.IGNORE, sms("Twoja paczka została nadana.").kind)

        val visit = sms("Przypominamy o wizycie u lekarza 20 marca o 9:30.")
        assertEquals(Kind.MEDICAL, visit.kind)
        assertEquals(at("2025-03-20T09:30"), visit.dueAt)

        // A date without an hour falls at 23:59 of that day, and hasTime is false.
        val bill = sms("Faktura do zapłaty do 2025-03-25.")
        assertEquals(Kind.INVOICE, bill.kind)
        assertEquals(at("2025-03-25T23:59"), bill.dueAt)
        assertFalse(bill.hasTime)
        // Card charges are ignored, and a new-login notice classifies as SECURITY.
        assertEquals(Kind.IGNORE, sms("Obciążenie rachunku kartą: 45,00 zł").kind)
        assertEquals(Kind.SECURITY, sms("Nowe logowanie do konta").kind)
        // "jutro" counts from the receive time; a date more than a week back rolls to next year.
        assertEquals(at("2025-03-13T23:59"), sms("Przypominamy o spotkaniu jutro").dueAt)
        assertEquals(at("2026-03-01T23:59"), sms("Zapraszamy na zajęcia 1.03").dueAt)
    }

    /**
     * The screen goes off at 23:00, wakes for three minutes at 02:00 and comes on at 07:00. detect
     * returns one night from 23:00 to 07:00 with 1 as its last field, and one brief screen-on lies
     * inside it.
     */
    @Test fun sleepDetect() {
        val ev = listOf(
            Sleep.ScreenEvent(at("2025-03-11T23:00"), on = false),
            Sleep.ScreenEvent(at("2025-03-12T02:00"), on = true),
            Sleep.ScreenEvent(at("2025-03-12T02:03"), on = false),
            Sleep.ScreenEvent(at("2025-03-12T07:00"), on = true),
            Sleep.ScreenEvent(at("2025-03-12T08:00"), on = false),
        )
        // The search window is computed from local midnight of that day.
        val (from, to) = Sleep.window(at("2025-03-12T00:00"))
        assertEquals(Sleep.Night(at("2025-03-11T23:00"), at("2025-03-12T07:00"), 1), Sleep.detect(ev, from, to))
        // The 08:00–14:00 block is long enough but starts in the day; a 2 h night is too short.
        assertNull(Sleep.detect(ev.takeLast(1), from, to))
        // Only the 23:00 to 02:00 block is given, searched from midnight.
        assertNull(Sleep.detect(ev.take(2), at("2025-03-12T00:00"), to))
    }

    /**
     * Home has a 100 m radius. Samples 0.0003° apart count as the same place, and the sample with
     * 900 m accuracy is skipped. The ten-minute stop at 52.1 yields no visit, and the two home
     * samples 90 minutes apart become two zero-minute visits. Time away from home sums only the
     * 45-minute unnamed visit.
     */
    @Test fun placeVisits() {
        val home = Places.Place(1, "dom", 52.0, 21.0, 100)
        fun s(t: String, lat: Double, lon: Double, acc: Float = 20f) = Places.Sample(at(t), lat, lon, acc)
        val v = Places.visits(listOf(
            s("2025-03-12T08:00", 52.0, 21.0), s("2025-03-12T08:40", 52.0003, 21.0),
            s("2025-03-12T09:00", 52.05, 21.0), s("2025-03-12T09:20", 52.0501, 21.0),
            s("2025-03-12T09:45", 52.05, 21.0001), s("2025-03-12T09:50", 52.2, 21.2, acc = 900f),
            s("2025-03-12T10:00", 52.1, 21.0), s("2025-03-12T10:10", 52.1, 21.0),
            s("2025-03-12T11:00", 52.0, 21.0), s("2025-03-12T12:30", 52.0, 21.0),
        ), listOf(home))
        assertEquals(listOf("dom" to 40, "nienazwane miejsce" to 45, "dom" to 0, "dom" to 0), v.map { it.name to it.minutes })
        assertEquals(45, Places.awayFromHomeMin(v))
    }

    /**
     * Missed calls need a callback unless the number was called back later. The spaced +48
     * spelling matches the bare number, so only call 1 of that pair is listed. 500 was called
     * back, only the missed 700 call appears, and the 50-hour-old miss is left out.
     */
    @Test fun callbacksAndFollowUps() {
        fun c(id: Long, t: Long, n: String, sec: Int, type: Calls.Type) = Calls.Call(id, t, n, null, sec, type)
        val calls = listOf(
            c(1, NOW - 60 * 60_000L, "600100200", 0, Calls.Type.MISSED),
            c(2, NOW - 30 * 60_000L, "+48 600 100 200", 0, Calls.Type.MISSED),
            c(3, NOW - 50 * 60_000L, "500", 0, Calls.Type.MISSED),
            c(4, NOW - 40 * 60_000L, "500", 60, Calls.Type.OUTGOING),
            c(5, NOW - 20 * 60_000L, "700", 0, Calls.Type.MISSED),
            c(6, NOW - 10 * 60_000L, "700", 0, Calls.Type.REJECTED),
            c(7, NOW - 50 * 3_600_000L, "800", 0, Calls.Type.MISSED),
        )
        assertEquals(listOf(1L, 5L), Calls.callbacks(calls, NOW).map { it.id })
        val talks = listOf(
            c(1, NOW - 12 * 60_000L, "1", 120, Calls.Type.INCOMING),
            c(2, NOW - 12 * 60_000L, "2", 60, Calls.Type.OUTGOING),
            c(3, NOW - 45 * 60_000L, "3", 120, Calls.Type.OUTGOING),
            c(4, NOW - 12 * 60_000L, "4", 120, Calls.Type.MISSED),
        )
        // Only the two-minute incoming call from 12 minutes ago needs a follow-up. The one-minute
        // call, the 45-minute-old call and the missed call do not.
        assertEquals(listOf(1L), Calls.followUps(talks, NOW).map { it.id })
    }
}
