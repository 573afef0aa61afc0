package pl.weltetec.companion.domain

/**
 * Kanoniczne reguły: jedno źródło prawdy,
 * żeby UI nigdy nie wymyślał własnego dozwolenia.
 */
object Rules {
    const val MIN = 60_000L
    const val HOUR = 60 * MIN
    const val DAY = 24 * HOUR

    // --- Uprawnienia: caps z Questa albo domyślna macierz. ---

    fun canSwap(q: Quest) = q.caps?.swap ?: (q.type != QuestType.FIXED)
    /**
     * A non-null caps field overrides the defaults. Without it, FIXED quests cannot be swapped,
     * deferred or dropped.
     */
    fun canDefer(q: Quest) = q.caps?.defer ?: (q.type != QuestType.FIXED)
    fun canDrop(q: Quest) = q.caps?.drop ?: (q.type != QuestType.FIXED)
    fun canComplete(q: Quest) =
        q.caps?.complete ?: (q.type != QuestType.FIXED || q.source != Source.CALENDAR)
    /**
     * By default only non-FIXED quests can be locked and only FIXED ones unlocked, so the two
     * never both hold.
     */
    fun canLock(q: Quest) = q.caps?.lock ?: (q.state != QuestState.DONE && q.dueAt != null && q.type != QuestType.FIXED)
    fun canUnlock(q: Quest) = q.caps?.unlock ?: (q.state != QuestState.DONE && q.type == QuestType.FIXED && q.source != Source.CALENDAR)
    fun canCancel(q: Quest) = q.caps?.cancel ?: (q.state != QuestState.DONE && q.type == QuestType.FIXED)

    /**
     * Ostatni bezpieczny start = termin minus estymata (domyślnie 30 min).
     * Tylko dla terminów typu DEADLINE.
     */
    fun latestDefer(q: Quest): Long? =
        when {
            // For example, due 18:00 with no estimate gives 17:30, and an estimate of 90 gives
            // 16:30.
            q.type == QuestType.DEADLINE && q.dueAt != null ->
                q.dueAt - (q.estimateMin ?: 30) * MIN
            else -> null
        }
}
