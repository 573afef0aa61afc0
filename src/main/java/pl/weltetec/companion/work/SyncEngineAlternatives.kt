/*
 * Asks the server for alternatives to a quest for a given reason, and imports each candidate's
 * quest into the local repository before returning the result.
 */
package pl.weltetec.companion.work

import android.content.Context
import pl.weltetec.companion.app
import pl.weltetec.companion.integrations.Alternatives
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.secrets.SecretStore

internal suspend fun fetchAlternatives(ctx: Context, questUid: String, reason: String): Alternatives? {
    val a = ctx.app
    // A missing token returns null, the same value as any failure caught by runCatching.
    val token = a.secrets.get(SecretStore.Key.WELTETEC_TOKEN) ?: return null
    return runCatching {
        val alt = WeltetecClient(a.settings.prefs.value.weltetecUrl, token)
            .alternatives(questUid, reason)
        a.repo.importServer(alt.candidates.map { it.quest })
        alt
    }.getOrNull()
}
