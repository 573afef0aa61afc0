/*
 * Fetches one month of work log from the server, or returns null when no token is stored, workLog
 * is missing, or the request throws.
 */
package pl.weltetec.companion.work

import android.content.Context
import java.time.YearMonth
import pl.weltetec.companion.app
import pl.weltetec.companion.domain.WorkMonth
import pl.weltetec.companion.integrations.ServerApi
import pl.weltetec.companion.secrets.SecretStore

internal suspend fun fetchWorkMonth(ctx: Context, month: YearMonth): WorkMonth? {
    val app = ctx.app
    val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN) ?: return null
    // Capabilities are read from the cached ServerCache state, so no request is sent until they
    // list workLog.
    if (!ServerCache.state.value.caps.has("workLog")) return null
    return runCatching { ServerApi(app.settings.prefs.value.weltetecUrl, token).workMonth(month) }.getOrNull()
}
