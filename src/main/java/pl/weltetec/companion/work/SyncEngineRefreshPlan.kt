/*
 * Downloads the current plan, imports its quests and caches the raw response with the parsed plan.
 * It then reports success and fetches server extras with the same token. A missing token or any
 * thrown error marks the plan cache offline, and the widget is refreshed only after success.
 */
package pl.weltetec.companion.work

import android.content.Context
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.app
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.HttpError
import pl.weltetec.companion.integrations.ServerParse
import pl.weltetec.companion.secrets.SecretStore

/**
 * Ściąga plan i upsertuje weltetec-questy lokalnie + cache planu.
 */
internal suspend fun refreshPlan(ctx: Context) {
    val a = ctx.app
    val prefs = a.settings.prefs.value
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
    if (token == null) {
        PlanCache.markOffline(ctx, "brak tokenu quests.example")
        return
    }
    try {
        val client = WeltetecClient(prefs.weltetecUrl, token)
        // Tryb niskiej energii jest przekazywany serwerowi.
        val raw = client.nowRaw(prefs.energy == Energy.LOW)
        val plan = ServerParse.plan(raw, System.currentTimeMillis())
        a.repo.importServer(plan.allQuests)
        // The cache is written only after the import succeeds, and it keeps the raw JSON text
        // alongside the parsed plan.
        PlanCache.store(ctx, raw.toString(), plan)
        SyncEngine.report(
            "quests.example", true,
            "plan: ${plan.now.size} teraz, ${plan.fixedSoon.size} stałych",
        )
        // Dodatki serwera ściągają się razem z planem.
        SyncEngine.refreshServerExtras(ctx, token)
    } catch (t: Throwable) {
        val http = t as? HttpError
        // 401 and 403 get specific explanations, while other errors use the exception's message,
        // or its class name when it has none.
        val reason = when (http?.code) {
            401 -> "token nieważny — utwórz nowy na quests.example/luneta"
            403 -> "ten token nie należy do właściciela"
            else -> t.message ?: t.javaClass.simpleName
        }
        PlanCache.markOffline(ctx, reason)
        SyncEngine.report("quests.example", false, "offline: $reason")
        // Returning here skips the widget refresh below.
        return
    }
    // Widget odświeża się po nowym planie; jego błąd nie oznacza trybu offline.
    runCatching { NowWidget.refresh(ctx) }
}
