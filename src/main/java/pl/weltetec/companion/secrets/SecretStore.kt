package pl.weltetec.companion.secrets

import android.content.Context

/**
 * Tokens and API keys, kept in an app-private preferences file.
 * A blank value clears the key.
 */
class SecretStore(ctx: Context) {
    enum class Key { WELTETEC_TOKEN, VIKUNJA_TOKEN, TODOIST_TOKEN, LEANTIME_KEY, GEMINI_KEY }

    private val sp = ctx.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(k: Key): String? = sp.getString(k.name, null)

    fun has(k: Key) = get(k) != null

    fun put(k: Key, v: String?) {
        if (v.isNullOrBlank()) sp.edit().remove(k.name).apply()
        else sp.edit().putString(k.name, v.trim()).apply()
    }
}
