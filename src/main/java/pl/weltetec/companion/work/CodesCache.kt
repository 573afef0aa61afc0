package pl.weltetec.companion.work

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.integrations.Importers

/**
 * Cache of redemption codes, exposed as a state flow and persisted in
 * SharedPreferences.
 */
object CodesCache {
    @Serializable
    data class Code(
        val id: Long,
        val code: String,
        val game: String,
        val expiresAt: String?,
        /** Official code (source "official") vs community. */
        val official: Boolean,
        /**
         * True when the code is known redeemed — either reported by the
         * server or marked locally via [markRedeemed].
         */
        val redeemed: Boolean,
    )

    private val _state = MutableStateFlow<List<Code>>(emptyList())
    val state: StateFlow<List<Code>> = _state

    private val ser = ListSerializer(Code.serializer())
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("codes_cache", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        // A missing or undecodable stored value leaves an empty list instead of throwing.
        _state.value = prefs(ctx).getString("codes", null)
            ?.let { runCatching { Http.json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()
    }

    fun store(ctx: Context, codes: List<WeltetecClient.GameCode>) {
        // Preserve a locally-known redemption across refreshes so a code
        // already marked redeemed doesn't flip back to pending.
        val locallyRedeemed = _state.value.filter { it.redeemed }
            .map { it.game to it.code.uppercase() }.toSet()
        // The fetched list replaces the cache wholesale, so a code missing from it is dropped
        // along with its local redemption mark.
        val mapped = codes.map {
            Code(
                id = it.id,
                code = it.code,
                game = it.game,
                expiresAt = it.expiresAt,
                official = it.source == "official",
                redeemed = run {
                    // Either the server flag or a local mark keeps a code redeemed. The game must
                    // match exactly, while the code ignores case.
                    it.redeemedByMe ||
                        (it.game to it.code.uppercase()) in locallyRedeemed
                },
            )
        }
        prefs(ctx).edit().putString("codes", Http.json.encodeToString(ser, mapped)).apply()
        _state.value = mapped
    }

    /**
     * Mark a code redeemed locally (game matched exactly, code
     * case-insensitively) and persist the result.
     */
    fun markRedeemed(ctx: Context, game: String, code: String) {
        val updated = _state.value.map {
            // Only codes already cached are marked. An unknown game/code pair changes nothing but
            // still rewrites the stored list.
            if (it.game == game && it.code.equals(code, ignoreCase = true)) it.copy(redeemed = true) else it
        }
        prefs(ctx).edit().putString("codes", Http.json.encodeToString(ser, updated)).apply()
        _state.value = updated
    }

    /** Codes worth surfacing: known-unredeemed and not already expired, soonest expiry first. */
    fun pending(codes: List<Code>, now: Long): List<Code> =
        codes.filter { !it.redeemed }.filter { c ->
            val exp = c.expiresAt?.let { Importers.parseDate(it)?.first }
            // A missing or unparseable expiry counts as never expiring, so such codes are kept
            // and, through Long.MAX_VALUE below, sorted last.
            exp == null || exp > now
        }.sortedBy { c -> c.expiresAt?.let { Importers.parseDate(it)?.first } ?: Long.MAX_VALUE }
}
