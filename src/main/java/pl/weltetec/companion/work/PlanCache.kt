/*
 * Holds the last server plan in memory as a StateFlow and persists its raw JSON with a fetch time
 * in SharedPreferences. load rebuilds state from disk, store saves a fresh fetch, and markOffline
 * flags a failure while keeping the old plan.
 */
package pl.weltetec.companion.work

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.integrations.ServerParse
import pl.weltetec.companion.integrations.ServerPlan

/** Last fetched server plan, kept raw in SharedPreferences and exposed as a StateFlow. */
object PlanCache {
    /**
     * 2,700,000 ms is 45 minutes.
     */
    const val FRESH_MS = 2_700_000L

    private val _state = MutableStateFlow(
        State(plan = null, fetchedAt = 0L, online = false, error = null),
    )
    val state: StateFlow<State> = _state

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("plan_cache", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        val p = prefs(ctx)
        val raw = p.getString("raw", null)
        val at = p.getLong("at", 0)
        // A parse failure yields a null plan, not an exception.
        val plan = raw?.let { runCatching { ServerParse.plan(Http.json.parseToJsonElement(it), at) }.getOrNull() }
        // online is always false after load, so the widget ignores a disk-loaded plan until store
        // runs.
        _state.value = State(plan = plan, fetchedAt = at, online = false, error = null)
    }

    fun store(ctx: Context, raw: String, plan: ServerPlan, at: Long = System.currentTimeMillis()) {
        // apply writes asynchronously; the StateFlow updates at once regardless.
        prefs(ctx).edit().putString("raw", raw).putLong("at", at).apply()
        _state.value = State(plan = plan, fetchedAt = at, online = true, error = null)
    }

    fun markOffline(ctx: Context, error: String) {
        // Plan and fetchedAt stay, so offline readers still see the last plan.
        _state.value = _state.value.copy(online = false, error = error)
    }

    data class State(val plan: ServerPlan?, val fetchedAt: Long, val online: Boolean, val error: String?)
}
