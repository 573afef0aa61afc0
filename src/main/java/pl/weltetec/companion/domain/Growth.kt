/*
 * Decides which growth quests to show beside regular work. pick first builds the pool of open,
 * unsnoozed growth quests. It then judges calm from chaos, overdue deadlines and the free window,
 * and keeps either the whole pool or only the quests tied to active work realms. The result is
 * sorted and capped at MAX.
 */
package pl.weltetec.companion.domain

/**
 * Growth ladder. [Growth] quests only surface when chaos is low OR they compound an active quest's realm,
 * and at most [MAX] are surfaced at once.
 */
object Growth {
    /** Cap on surfaced growth quests. */
    const val MAX = 2

    /** Chaos below this counts as "low" → free-time mode. */
    const val CHAOS_BELOW = 30

    /** At least this many free minutes ≈ "free time". */
    const val WINDOW_MIN = 45

    private fun Quest.isOpen() = state == QuestState.OPEN || state == QuestState.ACTIVE

    /**
     * Growth quests to surface now. Calm (low chaos, no overdue deadline, free window): up to [MAX]
     * open growth quests. Otherwise only non-personal ones whose realm matches an ACTIVE work quest.
     * Snoozed (deferredUntil in the future) growth quests are excluded. Ordered priority desc, created asc.
     */
    fun pick(quests: List<Quest>, chaos: Int, freeWindowMin: Int?, now: Long): List<Quest> {
        // A null deferredUntil counts as 0, so the quest is never snoozed; deferredUntil equal to
        // now is already shown.
        val pool = quests.filter { it.isGrowth && it.isOpen() && (it.deferredUntil ?: 0L) <= now }
        if (pool.isEmpty()) return emptyList()

        val work = quests.filter { !it.isGrowth && it.isOpen() }
        // A DEADLINE quest without dueAt never counts as overdue.
        val urgent = work.any { it.type == QuestType.DEADLINE && (it.dueAt ?: Long.MAX_VALUE) < now }
        // A null window counts as 0 and is never calm. Chaos 29 with 45 free minutes is calm;
        // chaos 30 is not.
        val calm = chaos < CHAOS_BELOW && !urgent && (freeWindowMin ?: 0) >= WINDOW_MIN

        val active = work.filter { it.state == QuestState.ACTIVE }
        val activeRealms = active.map { it.realm }.toSet()
        // When not calm and no work quest is ACTIVE, activeRealms is empty and nothing is picked.
        val chosen = if (calm) pool
        else pool.filter { it.realm in activeRealms && it.realm != Realm.PERSONAL }

        // Only the first two after sorting survive.
        return chosen.sortedWith(compareByDescending<Quest> { it.priority }.thenBy { it.createdAt }).take(MAX)
    }
}
