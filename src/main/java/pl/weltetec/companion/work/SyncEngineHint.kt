/*
 * Requests a hint for a quest and turns its "steps" array into pairs of title and minute estimate
 * inside a StepsResult. A missing token, an empty result or any thrown error comes back as a
 * StepsResult with a message instead of an exception.
 */
package pl.weltetec.companion.work

import android.content.Context
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import pl.weltetec.companion.app
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.get
import pl.weltetec.companion.integrations.int
import pl.weltetec.companion.integrations.str
import pl.weltetec.companion.secrets.SecretStore

internal suspend fun fetchHint(ctx: Context, questUid: String): SyncEngine.StepsResult {
    val a = ctx.app
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        ?: return SyncEngine.StepsResult(emptyList(), "Brak tokenu quests.example (Wrota).", false)
    return try {
        val client = WeltetecClient(a.settings.prefs.value.weltetecUrl, token)
        // Nowy klucz żądania przy każdym wywołaniu.
        val key = UUID.randomUUID().toString()
        val data = client.hint(questUid, key, false)
        // A missing or non-array "steps" becomes an empty list. Steps without a title are dropped,
        // and a missing estimate defaults to 15, so {"title":"Wash"} gives ("Wash", 15).
        val steps = (data.get("steps") as? JsonArray).orEmpty().mapNotNull { step ->
            val title = step.get("title").str() ?: return@mapNotNull null
            title to (step.get("estimateMin").int() ?: 15)
        }
        SyncEngine.StepsResult(
            steps,
            if (steps.isEmpty()) "Gienek nie zaproponował kroków." else null,
            false,
        )
    } catch (t: Throwable) {
        SyncEngine.StepsResult(emptyList(), SyncEngine.stepsError(t), false)
    }
}
