package pl.weltetec.companion.integrations

import pl.weltetec.companion.domain.Quest

/** Wynik silnika po stronie serwera — odniesiony do domenowych Quest. */
data class ServerPlan(
    val generatedAt: String,
    val now: List<ServerSuggestion>,
    val fixedSoon: List<Quest>,
    val freeWindowMin: Int?,
    val steps: List<Pair<Quest, String>>,
    val chaos: ServerChaos?,
    val majster: Majster?,
    val sync: Map<String, String>,
    val growth: List<Quest> = emptyList(),
) {
    /** Wszystkie zadania referowane przez plan. */
    val allQuests: List<Quest>
        get() = now.map { it.quest } + fixedSoon + growth + steps.map { it.first }
}
