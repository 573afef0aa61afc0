package pl.weltetec.companion.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.GeminiBridge as GB
import pl.weltetec.companion.integrations.GeminiClient
import pl.weltetec.companion.secrets.SecretStore

/**
 * Sends the prompt, the conversation history and an app snapshot to Gemini and
 * appends the reply to the conversation, or shows the error.
 */
internal suspend fun MainViewModel.askGemini(prompt: String) {
    val clean = prompt.trim()
    // Blank prompts and calls made while a request is still busy are ignored.
    if (clean.isEmpty() || geminiUi.value.busy) return
    val p = app.settings.prefs.value as Prefs
    val weltetecToken = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
    // Without a direct URL the gateway token is required.
    if (p.geminiUrl.isBlank() && weltetecToken.isNullOrBlank()) {
        geminiUi.value = geminiUi.value.copy(
            error = "Brak adresu API Gemini (lub tokenu companion.example) — skonfiguruj go w zakładce Wrota / Portale."
        )
        return
    }
    val focus = geminiUi.value.focusQuest
    val snapshot = buildGeminiSnapshot(focus)
    // History is taken before the user turn is appended, so the prompt goes out once, as prompt.
    val history = geminiUi.value.turns
    geminiUi.value = geminiUi.value.copy(
        input = "",
        busy = true,
        error = null,
        turns = history + GB.Turn(role = "user", text = clean)
    )
    // Failures, including building the client, end up in error and are not thrown.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            GeminiClient(
                primaryUrl = p.geminiUrl,
                fallbackUrl = p.geminiFallbackUrl,
                apiKey = app.secrets.get(SecretStore.Key.GEMINI_KEY),
                model = p.geminiModel,
                weltetecUrl = p.weltetecUrl,
                weltetecToken = weltetecToken
            ).ask(
                snapshot = snapshot,
                includeQuests = p.geminiContextQuests,
                history = history,
                prompt = clean
            )
        }
    }
    // On success the turn's error field holds source and timing, e.g. "label · 840 ms".
    result.onSuccess { gr ->
        val reply = GB.Turn(
            role = "assistant",
            text = gr.reply.text,
            actions = gr.reply.actions,
            error = gr.sourceLabel + " · " + gr.durationMs + " ms",
            modelUsed = gr.reply.model ?: p.geminiModel,
            proposedTask = gr.reply.proposedTask
        )
        // Reads turns fresh so the user turn appended above is kept.
        geminiUi.value = geminiUi.value.copy(
            busy = false,
            turns = geminiUi.value.turns + reply
        )
    }.onFailure { e ->
        geminiUi.value = geminiUi.value.copy(busy = false, error = e.message ?: "Błąd wywołania Gemini.")
    }
}
