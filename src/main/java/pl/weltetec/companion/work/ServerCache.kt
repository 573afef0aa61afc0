/*
 * Holds server-derived data in one StateFlow and mirrors part of it to the private
 * SharedPreferences file "server_cache". `load` rebuilds the whole state from disk, so observers
 * see the default State until it runs. Each store method writes to the preferences with the
 * asynchronous `apply` and then publishes a copy of the current state with only its fields
 * changed. Incoming proposals live only in memory, so after `load` they stay empty until
 * `storeIncoming` or `storeProposals` supplies them. Both proposal lists keep only entries whose
 * `pending` flag is set.
 */
package pl.weltetec.companion.work

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import pl.weltetec.companion.integrations.Capabilities
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.integrations.Progress
import pl.weltetec.companion.integrations.Proposal

/**
 * Server-owned data cached locally: capabilities, the latest progress snapshot, and the
 * pending proposals.
 */
object ServerCache {

    /**
     * An immutable snapshot. A `progressAt` of 0 means no progress time has been stored yet.
     */
    data class State(
        val caps: Capabilities = Capabilities(),
        val progress: Progress? = null,
        val progressAt: Long = 0,
        val incoming: List<Proposal> = emptyList(),   // pending incoming proposals (in memory only)
        val outgoing: List<Proposal> = emptyList(),   // pending outgoing proposals (persisted)
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("server_cache", Context.MODE_PRIVATE)

    /** Warm state from disk. */
    fun load(ctx: Context) {
        val sp = prefs(ctx)
        // Each missing or unparseable entry falls back independently: caps to a default
        // `Capabilities()`, progress to null, and outgoing to an empty list. Building a fresh
        // State also drops any incoming proposals held in memory.
        _state.value = State(
            caps = sp.getString("caps", null)?.let { runCatching { Http.json.decodeFromString<Capabilities>(it) }.getOrNull() }
                ?: Capabilities(),
            progress = sp.getString("progress", null)?.let { runCatching { Http.json.decodeFromString<Progress>(it) }.getOrNull() },
            progressAt = sp.getLong("progressAt", 0),
            outgoing = sp.getString("outgoing", null)
                ?.let { runCatching { Http.json.decodeFromString(ListSerializer(Proposal.serializer()), it) }.getOrNull() } ?: emptyList(),
        )
    }

    fun storeCaps(ctx: Context, caps: Capabilities) {
        prefs(ctx).edit().putString("caps", Http.json.encodeToString(caps)).apply()
        _state.value = _state.value.copy(caps = caps)
    }

    fun storeProgress(ctx: Context, p: Progress, at: Long = System.currentTimeMillis()) {
        // Writes the progress JSON and its timestamp in one edit, so the two stay together on
        // disk. `at` defaults to the current epoch milliseconds.
        prefs(ctx).edit().putString("progress", Http.json.encodeToString(p)).putLong("progressAt", at).apply()
        _state.value = _state.value.copy(progress = p, progressAt = at)
    }

    fun storeIncoming(list: List<Proposal>) {
        // Touches memory only. The outgoing list and the disk copy stay unchanged.
        _state.value = _state.value.copy(incoming = list.filter { it.pending })
    }

    /** Replaces the pending proposals both ways; only the outgoing ones are persisted. */
    fun storeProposals(ctx: Context, incoming: List<Proposal>, outgoing: List<Proposal>) {
        // This same filtered list is both persisted and published, so the disk copy and memory
        // agree on the outgoing proposals.
        val out = outgoing.filter { it.pending }
        prefs(ctx).edit().putString("outgoing", Http.json.encodeToString(ListSerializer(Proposal.serializer()), out)).apply()
        _state.value = _state.value.copy(
            incoming = incoming.filter { it.pending },
            outgoing = out,
        )
    }
}
