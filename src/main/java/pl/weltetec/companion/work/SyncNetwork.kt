package pl.weltetec.companion.work

import android.content.Context
import pl.weltetec.companion.app
import pl.weltetec.companion.integrations.VikunjaClient
import pl.weltetec.companion.secrets.SecretStore

/** Pull-sync sieci: źródła zadań + Luneta + kody gier. */
internal suspend fun syncNetwork(ctx: Context) {
    val a = ctx.app
    val p = a.settings.prefs.value
    val now = System.currentTimeMillis()
    // flush outbox BEFORE pulling
    SyncEngine.flushOutbox(ctx)
    SyncEngine.refreshPlan(ctx)
    val vkToken = a.secrets.get(SecretStore.Key.VIKUNJA_TOKEN)?.takeIf { p.vikunjaUrl.isNotBlank() }
    // Legacy sources (Todoist, Leantime) run only when VikunjaClient.legacySourcesOn allows it
    val vikunjaOk = vkToken != null && SyncEngine.runSource("Vikunja") { syncVikunja(p, vkToken, a, now) }
    val legacy = VikunjaClient.legacySourcesOn(vkToken != null, vikunjaOk)
    if (legacy) {
        a.secrets.get(SecretStore.Key.TODOIST_TOKEN)?.let { SyncEngine.runSource("Todoist") { importTodoist(it, a, now) } }
    }
    val key = a.secrets.get(SecretStore.Key.LEANTIME_KEY)
    if (legacy) {
        if (key != null && p.leantimeUrl.isNotBlank()) SyncEngine.runSource("Leantime") { importLeantime(p, key, a, now) }
    }
    // A missing Weltetec token returns here, so neither Luneta nor game codes run.
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN) ?: return
    // Example: "a, ,b" becomes [a, b], and an empty setting gives no games.
    val games = p.lunetaGames.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (games.isNotEmpty()) SyncEngine.runSource("Luneta") { importLuneta(p, token, games, a, now) }
    // Game codes reuse the Luneta game list
    if (games.isNotEmpty()) SyncEngine.runSource("Kody gier") { storeCodes(p, token, games, ctx) }
}
