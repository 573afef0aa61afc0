package pl.weltetec.companion.domain

/**
 * Pytania kontrolne o questy: zawisłe ACTIVE i przegapione deadline'y.
 */
object Questions {

    const val MAX_PER_DAY = 3

    enum class Kind { STALE_ACTIVE, MISSED_DEADLINE }

    data class Question(
        val key: String,          // rodzaj+uid+czas, żeby raz zadane nie wracało
        val questUid: String,
        val kind: Kind,
        val text: String,
        val options: List<String>,
    )

    val ACTIVE_OPTIONS = listOf("zrobiłem", "częściowo", "nie zrobiłem", "nie pamiętam")
    val DEADLINE_OPTIONS = listOf("zrobione", "przesuń na jutro", "porzuć", "nie wiem")

    /**
     * Co spytać teraz: najwyżej MAX_PER_DAY dziennie, bez pytań już odpowiedzianych.
     */
    fun pending(
        quests: List<Quest>,
        now: Long,
        answeredKeys: Set<String>,
        askedToday: Int,
    ): List<Question> {
        /**
         * askedToday at or above MAX_PER_DAY leaves no budget, so nothing is returned.
         */
        val budget = MAX_PER_DAY - askedToday
        if (budget <= 0) return emptyList()

        val out = mutableListOf<Question>()
        quests.forEach { q ->
            // Zawisłe ACTIVE: po 2× estymacie (domyślnie 30 min), ale nie wcześniej niż po 60 min.
            if (q.state == QuestState.ACTIVE) {
                val started = q.startedAt ?: return@forEach
                // Example: estimate 20 min gives 40, raised to 60; estimate 45 gives 90; no
                // estimate gives 60.
                val patience = ((q.estimateMin ?: 30) * 2 * Rules.MIN).coerceAtLeast(Rules.HOUR)
                if (now - started > patience) {
                    // The start time in the key means a restarted quest can be asked about again.
                    val key = "active:${q.uid}:${started}"
                    out += Question(key, q.uid, Kind.STALE_ACTIVE,
                        "Co stało się z „${q.title}”? Zaczęte ${Time.fmt(started)}.", ACTIVE_OPTIONS)
                }
            }
            // Przegapiony deadline z ostatnich 7 dni.
            if (q.state == QuestState.OPEN && q.type == QuestType.DEADLINE
                && q.dueAt != null && q.dueAt < now && now - q.dueAt < 7 * Rules.DAY
            ) {
                val key = "deadline:${q.uid}:${q.dueAt}"
                out += Question(key, q.uid, Kind.MISSED_DEADLINE,
                    "„${q.title}” miało termin ${Time.fmt(q.dueAt)}. Co z tym?", DEADLINE_OPTIONS)
            }
        }
        /**
         * Answered keys are removed before take, so they never use up the budget; order follows
         * the input list.
         */
        return out.filter { it.key !in answeredKeys }.take(budget)
    }
}
