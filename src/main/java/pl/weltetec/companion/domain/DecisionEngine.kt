/*
 * Ranks a user's open quests into a day plan that is the same for the same inputs. plan() filters
 * quests into timed FIXED commitments, WAITING items and candidates, then scores each candidate
 * with score(). It derives a free window from the next timed FIXED start, and uses it to decide
 * which candidates go into "now" and which only get a warning. swapOptions() re-runs plan() with
 * the current quest removed, and deferRefusal() checks a deferral against Rules.
 */
package pl.weltetec.companion.domain

/**
 * Deterministic decision engine — pure Kotlin, no I/O, no Android.
 * Same inputs → same output.
 *
 * Builds the plan, the scoring heuristic and the warnings.
 */
object DecisionEngine {

    /**
     * reasons holds the readable text of each scoring factor that applied, in the order score()
     * added it; it is never empty.
     */
    data class Suggestion(val quest: Quest, val score: Int, val reasons: List<String>)

    /**
     * questUid is nullable, but every warning built in plan() carries a uid; plan() drops warnings
     * whose uid and text both repeat.
     */
    data class Warning(val questUid: String?, val text: String)

    data class Plan(
        val now: List<Suggestion>,          // "Zacznij teraz" — up to 3
        val next: List<Suggestion>,         // "Potem" — up to 5
        val waiting: List<Quest>,           // "Czeka" — up to 5
        val fixedSoon: List<Quest>,         // FIXED placed in the horizon (24h)
        val freeWindowMin: Int?,            // free minutes before the next timed FIXED event, or null = none
        val warnings: List<Warning>,
    )

    data class Context(
        val now: Long,
        val energy: Energy = Energy.NORMAL,
        /** uid → swaps performed today. */
        val swapsToday: Map<String, Int> = emptyMap(),
    )

    /**
     * Minutes held back before a timed FIXED start, so a window of 40 minutes shrinks to 30.
     */
    const val FIXED_BUFFER_MIN = 10
    const val MAX_NOW = 3
    const val MAX_NEXT = 5
    const val MAX_SWAP_OPTIONS = 4
    const val MAX_WAITING = 5

    fun plan(quests: List<Quest>, ctx: Context): Plan {
        // Only OPEN or ACTIVE non-growth quests take part; every later list is drawn from this
        // one.
        val open = quests.filter {
            !it.isGrowth && (it.state == QuestState.OPEN || it.state == QuestState.ACTIVE)
        }

        // FIXED commitments in the next 24h (by end time: long events stay relevant).
        val fixedSoon = open
            .filter { it.type == QuestType.FIXED && it.dueAt != null }
            .filter { endOf(it) >= ctx.now && it.dueAt!! <= ctx.now + Rules.DAY }
            .sortedBy { it.dueAt }

        // Free window: minutes between now and the next timed FIXED start minus 10 min reserve.
        val nextTimedFixed = fixedSoon.firstOrNull { !it.allDay && it.dueAt!! > ctx.now }
        // Null when no timed FIXED event starts after now; in that case every candidate is treated
        // as fitting. Can be zero or negative when the event is 10 minutes or less away.
        val freeWindow: Int? = nextTimedFixed
            ?.let { ((it.dueAt!! - ctx.now) / Rules.MIN).toInt() - FIXED_BUFFER_MIN }

        val waiting = open.filter { it.type == QuestType.WAITING }
            .sortedBy { it.createdAt }.take(MAX_WAITING)

        val warnings = mutableListOf<Warning>()
        // A deferred quest comes back once its deferredUntil has passed.
        val candidates = open
            .filter { it.type != QuestType.FIXED && it.type != QuestType.WAITING }
            .filter { it.deferredUntil == null || it.deferredUntil <= ctx.now }

        // The tie-breakers end on uid, so equal scores still give a fixed order; a missing dueAt
        // sorts last.
        val scored = candidates.map { score(it, ctx) }
            .sortedWith(
                compareByDescending<Suggestion> { it.score }
                    .thenBy { it.quest.dueAt ?: Long.MAX_VALUE }
                    .thenBy { it.quest.createdAt }
                    .thenBy { it.quest.uid },
            )

        // "Zacznij teraz": actually-in-progress quests always lead, then free-window admission.
        val active = scored.filter { it.quest.state == QuestState.ACTIVE }
        val rest = scored.filter { it.quest.state != QuestState.ACTIVE }
        val now = mutableListOf<Suggestion>()
        // At most MAX_NOW active quests lead, and they skip the fit check; any further active
        // quests can only land in "next".
        now.addAll(active.take(MAX_NOW))
        for (s in rest) {
            if (now.size >= MAX_NOW) break
            val fits = freeWindow == null || fits(s.quest, freeWindow)
            // Only quests examined before "now" fills get a too-long warning. nextTimedFixed is
            // non-null here, because fits() is only called when freeWindow is non-null.
            if (fits) now.add(s) else warnings.add(
                Warning(
                    s.quest.uid,
                    "Nie zaczynaj teraz „${s.quest.title}”: ~${s.quest.estimateMin ?: 15} min, " +
                        "a do „${nextTimedFixed!!.title}” zostało $freeWindow min.",
                ),
            )
        }
        val inNow = now.map { it.quest.uid }.toSet()
        // "next" can still hold quests that failed the fit check, or active quests past the first
        // three.
        val next = scored.filter { it.quest.uid !in inNow }.take(MAX_NEXT)

        // Fixed hard edge: nothing new if the next timed event is starting now.
        if (freeWindow != null && freeWindow <= 0) {
            val fix = nextTimedFixed
            // Inserted at index 0 so this warning comes before any per-quest warnings.
            warnings.add(
                0,
                Warning(
                    fix.uid,
                    "Za chwilę „${fix.title}”. Nie zaczynaj niczego nowego.",
                ),
            )
        }

        return Plan(
            now = now,
            next = next,
            waiting = waiting,
            fixedSoon = fixedSoon,
            freeWindowMin = freeWindow,
            warnings = warnings.distinctBy { it.questUid to it.text },
        )
    }

    /** Alternatives shown before confirming a swap. */
    fun swapOptions(current: Quest, quests: List<Quest>, ctx: Context): List<Suggestion> {
        if (!Rules.canSwap(current)) return emptyList()
        // Removing the current quest first lets the rest move up.
        val p = plan(quests.filter { it.uid != current.uid }, ctx)
        // Quests from "now" already passed the fit check in plan(); those from "next" are checked
        // again here.
        return (p.now + p.next)
            .filter { it.quest.state != QuestState.ACTIVE }
            .filter { p.freeWindowMin == null || fits(it.quest, p.freeWindowMin) }
            .take(MAX_SWAP_OPTIONS)
    }

    /** Reason to REFUSE a deferral (shown in UI) or null if it's fine. */
    fun deferRefusal(q: Quest, until: Long): String? = when {
        !Rules.canDefer(q) -> "„${q.title}” jest nieprzesuwalne (FIXED)."
        else -> {
            val latest = Rules.latestDefer(q)
            if (latest != null && until > latest)
                "Termin „${q.title}” nie pozwala odłożyć tak daleko — najpóźniej ${Time.fmt(latest)}."
            else null
        }
    }

    private fun fits(q: Quest, freeWindowMin: Int): Boolean {
        // With a 20-minute window, a quest with no estimate fits, because 15 ≤ 20; with a
        // 10-minute window it does not.
        val est = q.estimateMin ?: return freeWindowMin >= 15 // unknown estimate -> assume 15 min
        return est <= freeWindowMin
    }

    /**
     * Needs dueAt to be non-null. Without endAt, an all-day event lasts a day and a timed event
     * lasts an hour.
     */
    private fun endOf(q: Quest): Long =
        q.endAt ?: (q.dueAt!! + if (q.allDay) Rules.DAY else Rules.HOUR)

    internal fun score(q: Quest, ctx: Context): Suggestion {
        var s = 0
        val why = mutableListOf<String>()

        if (q.state == QuestState.ACTIVE) { s += 1000; why += "już zaczęte" }

        when {
            // Only DEADLINE quests with a due time get the urgency tiers; a deadline more than 7
            // days away adds nothing.
            q.dueAt == null || q.type != QuestType.DEADLINE -> Unit
            else -> {
                val left = q.dueAt - ctx.now
                when {
                    left < 0 -> { s += 100; why += "po terminie" }
                    left <= 6 * Rules.HOUR -> { s += 80; why += "termin za ${Time.span(left)}" }
                    left <= Rules.DAY -> { s += 60; why += "termin w ciągu doby" }
                    left <= 3 * Rules.DAY -> { s += 30; why += "termin za ${Time.span(left)}" }
                    left <= 7 * Rules.DAY -> { s += 10; why += "termin w tym tygodniu" }
                }
            }
        }

        // Priority 3 adds 20; priority 1 or below adds nothing.
        if (q.priority > 1) { s += 10 * (q.priority - 1); why += "priorytet ${q.priority}" }

        // Age is capped at 15 days and only counts from day 3. Example: DEADLINE due in 5h (80),
        // priority 3 (20), created 20 days ago (15), LOW energy with 10 min estimated (15) gives
        // 130.
        val ageDays = (((ctx.now - q.createdAt) / Rules.DAY).toInt()).coerceIn(0, 15)
        if (ageDays >= 3) { s += ageDays; why += "czeka od $ageDays dni" }

        // This penalty adds no reason, so an OPTIONAL quest with no other factor scores −15 with
        // the fallback reason.
        if (q.type == QuestType.OPTIONAL) s -= 15

        val est = q.estimateMin
        when (ctx.energy) {
            Energy.LOW -> when {
                est != null && est <= 15 -> { s += 15; why += "krótkie, pasuje do niskiej energii" }
                est != null && est > 30 -> { s -= 20; why += "długie przy niskiej energii (−)" }
            }
            Energy.HIGH -> if (est != null && est >= 30) {
                s += 10; why += "większy blok przy wysokiej energii"
            }
            Energy.NORMAL -> Unit
        }

        (ctx.swapsToday[q.uid] ?: 0).takeIf { it > 0 }?.let { n ->
            s -= 15 * n; why += "dziś zamienione ${n}×"
        }

        if (why.isEmpty()) why += "brak pilniejszych"
        return Suggestion(q, s, why)
    }
}
