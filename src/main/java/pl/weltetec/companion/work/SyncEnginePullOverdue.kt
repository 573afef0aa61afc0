/*
 * Pulls overdue items from the server and imports them locally, returning a user-facing status
 * message in every case rather than throwing.
 */
package pl.weltetec.companion.work

import android.content.Context
import pl.weltetec.companion.app
import pl.weltetec.companion.secrets.SecretStore

/**
 * Pobiera zaległe zadania z serwera i importuje je lokalnie. Wymaga
 * capability "items".
 */
internal suspend fun pullOverdue(ctx: Context): String {
    val a = ctx.app
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        ?: return "Brak tokenu quests.example (Portale)."
    // Capabilities are read from the cached server state rather than a fresh request, so when
    // "items" is missing no network call is made.
    if (!ServerCache.state.value.caps.has("items"))
        return "Serwer jeszcze nie ma listy zadań (API v2) — widać tylko " +
            "zaległe z telefonu i z planu."
    return try {
        val items = pl.weltetec.companion.integrations.ServerApi(
            a.settings.prefs.value.weltetecUrl, token,
        ).items("overdue", System.currentTimeMillis())
        a.repo.importServer(items)
        "Pobrano ${items.size} zaległych z quests.example."
    } catch (t: Throwable) {
        SyncEngine.stepsError(t)
    }
}
