/*
 * Trims step titles, drops blank ones and sends the rest to SyncEngine.split. On success it clears
 * the steps form and emits a summary; on failure it keeps the form and shows the returned message.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.work.SyncEngine

/** Zapis kroków zadania przez SyncEngine.split. */
internal suspend fun MainViewModel.saveSteps(steps: List<Pair<String, Int>>, quest: Quest) {
    val clean = steps.map { (t, e) -> t.trim() to e }.filter { it.first.isNotEmpty() }
    // An all-blank list returns here, before saving is set and SyncEngine.split is called.
    if (clean.isEmpty()) { stepsUi.value = stepsUi.value?.copy(message = "Wpisz co najmniej jeden krok."); return }
    stepsUi.value = stepsUi.value?.copy(saving = true, message = null)
    val r = SyncEngine.split(app, quest.uid, clean)
    if (r.saved) {
        stepsUi.value = null
        // One step gives "krok" and three give "kroki". Any message from the split result is
        // appended after " · ".
        _messages.emit("✂ ${quest.title}: ${clean.size} ${if (clean.size == 1) "krok" else "kroki"}" +
            (r.message?.let { " · $it" } ?: ""))
    } else stepsUi.value = stepsUi.value?.copy(saving = false, message = r.message)
}
