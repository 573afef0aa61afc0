package pl.weltetec.companion.ui

import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.integrations.Majster
import pl.weltetec.companion.integrations.ServerChaos

/** Widok danych pobranych z serwera. */
data class ServerView(
    val now: List<DecisionEngine.Suggestion>,
    val splitHints: Map<String, String>,      // podpowiedzi rozbicia na kroki
    val fixedSoon: List<Quest>,
    val freeWindowMin: Int?,
    val steps: List<Pair<Quest, String>>,     // quest + opis kroku
    val growth: List<Quest>,
    val chaos: ServerChaos?,
    val majster: Majster?,
    val fetchedAt: Long,
)
