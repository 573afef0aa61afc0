package pl.weltetec.companion.ui

import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Quest

/** Stan zamiany dla jednego questa. */
data class SwapUi(
    val quest: Quest,                  // quest do zamiany
    val loading: Boolean,              // trwa pobieranie propozycji
    val options: List<DecisionEngine.Suggestion> = emptyList(),   // propozycje zamiany
    val message: String? = null,       // komunikat statusu
    val firstStepMin: Int? = null,     // długość pierwszego kroku w minutach
    val fromServer: Boolean = false,   // czy options pochodzą z serwera
)
