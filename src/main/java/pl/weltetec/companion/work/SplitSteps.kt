/*
 * Sends quest steps to the server as a split, then refreshes the plan. Each outcome, including a
 * missing token or a thrown error, becomes a StepsResult that carries the original steps.
 */
package pl.weltetec.companion.work

import android.content.Context

import java.util.UUID

import pl.weltetec.companion.app
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.bool
import pl.weltetec.companion.integrations.get
import pl.weltetec.companion.secrets.SecretStore

/** Dzieli quest na kroki po stronie serwera i odświeża plan. */
internal suspend fun splitSteps(
    ctx: Context,
    steps: List<Pair<String, Int>>,
    questUid: String,
): SyncEngine.StepsResult {
    val a = ctx.app
    // Without a stored token it returns at once with a message and false, and sends no request.
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        ?: return SyncEngine.StepsResult(steps, "Brak tokenu portal.example (Wrota).", false)
    return runCatching {
        val client = WeltetecClient(a.settings.prefs.value.weltetecUrl, token)
        // A new random UUID is generated on each call.
        val res = client.split(questUid, UUID.randomUUID().toString(), steps)
        // This runs only if split did not throw. If it fails, getOrElse still reports false, even
        // though the split was already sent.
        SyncEngine.refreshPlan(ctx)
        // A true "duplicate" flag only adds a note, and success stays true.
        SyncEngine.StepsResult(
            steps,
            if (res.get("duplicate").bool() == true) "Te kroki już są." else null,
            true,
        )
    }.getOrElse { SyncEngine.StepsResult(steps, SyncEngine.stepsError(it), false) }
}
