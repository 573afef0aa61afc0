/*
 * Builds the bridge client from prefs, the stored secret key and the given token, pings it, and
 * converts any thrown failure into an error message string instead of propagating it.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.integrations.GeminiClient
import pl.weltetec.companion.secrets.SecretStore

/** Ping mostu Gemini; przy błędzie zwraca komunikat zamiast wyniku. */
internal suspend fun MainViewModel.pingGeminiMessage(prefs: Prefs, weltetecTok: String?): String =
    runCatching {
        GeminiClient(prefs.geminiUrl, prefs.geminiFallbackUrl,
            app.secrets.get(SecretStore.Key.GEMINI_KEY), prefs.geminiModel,
            prefs.weltetecUrl, weltetecTok).ping()
    }.fold({ it }, { "🔴 Błąd mostu Gemini: ${it.message}" })
