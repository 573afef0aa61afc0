/*
 * Builds the deadlines screen model from a quest list and a clock. view() dedupes sync copies and
 * keeps open quests. It counts undated ones and drops ended FIXED events and anything past the
 * horizon. It then sorts the rest into day buckets via bucketOf, and collapses gaming quests into
 * per-bucket counts with their earliest due time. triageQueue and lateBy work on that view's
 * OVERDUE bucket, and rescheduleOptions supplies end-of-day due times for moving such quests.
 */
package pl.weltetec.companion.domain

/**
 * Deadlines view = "what is burning / coming / drifting".
 *
 * Rules:
 *  - only OPEN/ACTIVE quests with a dueAt are shown;
 *  - overdue = STRICTLY past due (`due < now`, never `<=`); a FIXED
 *    event is never overdue;
 *  - a FIXED event past its end is over, never shown as a deadline;
 *  - cloud duplicates dedupe by externalUrl, then by (title, dueAt);
 *  - gaming surfaces only as one line per bucket, never as overdue;
 *  - window: the next [HORIZON_DAYS] days; no-date quests (other than
 *    FIXED) are counted, not listed.
 */
object Deadlines {

    const val HORIZON_DAYS = 14

    enum class Bucket { OVERDUE, TODAY, TOMORROW, WEEK, LATER }

    data class GameLine(val bucket: Bucket, val count: Int, val firstDue: Long)

    data class View(
        val buckets: Map<Bucket, List<Quest>>,
        val games: List<GameLine>,
        val noDate: Int
    ) {
        /**
         * Empty when nothing is overdue, because view() removes empty buckets from the map.
         */
        val overdue: List<Quest> get() = buckets[Bucket.OVERDUE].orEmpty()
    }

    fun open(q: Quest) = q.state == QuestState.OPEN || q.state == QuestState.ACTIVE

    fun view(all: List<Quest>, now: Long): View {
        // Dedupe runs before the state filter, so a local copy in any state still hides its server
        // twin.
        val openQuests = dedupe(all).filter { open(it) }
        val sod = Time.startOfDay(now)
        // The horizon counts from midnight, not from now, so a quest due exactly at midnight 14
        // days after today is already excluded.
        val horizon = sod + HORIZON_DAYS * Rules.DAY

        val buckets = mutableMapOf<Bucket, MutableList<Quest>>()
        val gaming = mutableMapOf<Bucket, MutableList<Long>>()
        var noDate = 0

        for (q in openQuests) {
            val due = q.dueAt
            if (due == null) {
                if (q.type != QuestType.FIXED) noDate++
                continue
            }
            // A FIXED event that has already ended (or, without an end,
            // started over an hour ago) is over, not a deadline.
            if (q.type == QuestType.FIXED && (q.endAt ?: (due + Rules.HOUR)) < now) continue
            if (due >= horizon) continue
            val b = bucketOf(due, now, sod, q)
            if (q.realm == Realm.GAMING) {
                if (b != Bucket.OVERDUE) gaming.getOrPut(b) { mutableListOf() }.add(due)
                continue
            }
            buckets.getOrPut(b) { mutableListOf() }.add(q)
        }

        return View(
            buckets = Bucket.entries.associateWith { b ->
                (buckets[b] ?: emptyList()).sortedWith(compareBy({ it.dueAt }, { -it.priority }))
            }.filterValues { it.isNotEmpty() },
            games = gaming.map { (b, due) -> GameLine(b, due.size, due.min()) }.sortedBy { it.bucket.ordinal },
            noDate = noDate
        )
    }

    private fun bucketOf(due: Long, now: Long, sod: Long, q: Quest): Bucket = when {
        // The order of checks matters: a non-FIXED quest due before now is OVERDUE even if it
        // falls earlier today. At 10:00, a quest due at 09:00 is OVERDUE while one due at 15:00 is
        // TODAY. FIXED events fall through to the day checks.
        due < now && q.type != QuestType.FIXED -> Bucket.OVERDUE
        due < sod + Rules.DAY -> Bucket.TODAY
        due < sod + 2 * Rules.DAY -> Bucket.TOMORROW
        due < sod + 7 * Rules.DAY -> Bucket.WEEK
        else -> Bucket.LATER
    }

    /** Overdue quests for triage: not-skipped first, then higher priority, then most recently due. */
    fun triageQueue(all: List<Quest>, now: Long, skipped: Set<String> = emptySet()): List<Quest> =
        view(all, now).overdue
            .sortedWith(compareBy<Quest>({ it.uid in skipped }, { -it.priority }, { -(it.dueAt ?: 0L) }))

    /** "termin był 3 dni temu" phrase for triage cards. */
    fun lateBy(q: Quest, now: Long): String {
        val due = q.dueAt ?: return ""
        // Holds elapsed milliseconds, and the last branch uses integer division, so a quest 2.5
        // days late reads as 2 days.
        val lateMs = now - due
        return when {
            lateMs < Rules.HOUR -> "termin minął przed chwilą"
            lateMs < Rules.DAY -> "termin minął ${Time.span(lateMs)} temu"
            lateMs < 2 * Rules.DAY -> "termin był dzień temu"
            else -> "termin był ${lateMs / Rules.DAY} dni temu"
        }
    }

    /** Triage reschedule presets as next dueAt (end-of-day). */
    fun rescheduleOptions(now: Long): List<Pair<String, Long>> {
        val sod = Time.startOfDay(now)
        // Adds the given days to midnight plus 23 h 59 min, so end(1) is 23:59 tomorrow and end(7)
        // is 23:59 a week from today.
        fun end(days: Int) = sod + days * Rules.DAY + 23 * Rules.HOUR + 59 * Rules.MIN
        return listOf(
            "jutro" to end(1),
            "za 3 dni" to end(3),
            "za tydzień" to end(7),
            "za 2 tygodnie" to end(14)
        )
    }

    /**
     * Dedupe sync duplicates: a SERVER quest collapses into a LOCAL
     * quest with the same externalUrl, or with the same
     * (title, due minute). Server-only quests survive untouched.
     */
    fun dedupe(all: List<Quest>): List<Quest> {
        val local = all.filter { !it.isServer }
        val localUrls = local.mapNotNull { it.externalUrl }.toSet()
        val localKeys = local.map(::key).toSet()
        // Local quests keep their order and come first. A server quest with a null externalUrl
        // passes the URL check and is matched only by key. Server quests are compared only with
        // local ones, so two matching server quests both remain.
        return local + all.filter {
            it.isServer && it.externalUrl !in localUrls && key(it) !in localKeys
        }
    }

    /**
     * The key is the trimmed, lowercased title plus the due time in whole minutes, with "-" when
     * there is no date, so due times within the same minute match.
     */
    fun key(q: Quest) = "${q.title.trim().lowercase()}|${q.dueAt?.let { it / Rules.MIN } ?: "-"}"
}
