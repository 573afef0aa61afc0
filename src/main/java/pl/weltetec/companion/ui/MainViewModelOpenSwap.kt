package pl.weltetec.companion.ui

import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.work.SyncEngine

/**
 * Otwiera ekran zamiany — per-backend:
 *  • server  → od razu pokazuje ekran w trybie serwerowym, doczytuje propozycje
 *    z serwera i dopiero nimi go zastępuje;
 *  • inne backendy  → lokalnie (swapOptions).
 * Brak odpowiedzi serwera zostawia zamienniki z lokalnego planu.
 */
internal suspend fun MainViewModel.openSwapUi(q: Quest) {
    // Only server quests ask the server; every other backend builds the swap screen from local
    // swapOptions.
    if (!q.isServer) { swapUi.value = SwapUi(quest = q, loading = false, options = swapOptions(q)); return }
    // Opens the screen right away, before the network call, then replaces it once the reply or the
    // failure is known.
    swapUi.value = SwapUi(quest = q, loading = true)
    val reason = if (state.value.prefs.energy == Energy.LOW) "low_energy" else "not_now"
    val alt = runCatching { SyncEngine.alternatives(app, q.uid, reason) }.getOrNull()
    // A null reply means no server answer, so local alternatives are shown with a banner; a blank
    // server message shows no banner.
    swapUi.value = if (alt == null)
        SwapUi(quest = q, loading = false, options = swapOptions(q),
            message = "Brak zasięgu — zamienniki z lokalnego planu.")
    else SwapUi(quest = q, loading = false, options =
        // tryb fixed → żadnych alternatyw
        if (alt.mode == "fixed") emptyList()
        else alt.candidates.map { c -> DecisionEngine.Suggestion(c.quest, 0, c.reasons) },
        message = alt.message.ifBlank { null },
        firstStepMin = if (alt.mode == "first_step") alt.firstStepMin else null,
        fromServer = true)
}
