/*
 * Keeps the app's user preferences in a private SharedPreferences file and publishes them as a
 * StateFlow holding one Prefs snapshot. load builds that snapshot from the stored keys and falls
 * back to defaults when a key is missing or an enum name does not parse. update applies a caller's
 * transform to the current snapshot, cleans up and writes every field, then reloads from storage.
 * Observers therefore see the stored, cleaned-up form rather than the raw result of the transform.
 * Mark counters share the same file under a "mark_" prefix but never pass through the flow.
 */
package pl.weltetec.companion.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Skin

class Settings(context: Context) {
    /**
     * Holds both the Prefs keys and the mark_ counters in one file.
     */
    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    /**
     * Must stay below sp: property initializers run in declaration order, and load reads sp, so
     * swapping them would make load run before sp is set.
     */
    private val state = MutableStateFlow(load())
    /**
     * Read-only view; the only writer of state is update.
     */
    val prefs: StateFlow<Prefs> = state

    /**
     * An unknown or missing enum name makes valueOf throw, so runCatching falls back: a stored
     * skin "X" gives FANTASY. Elvis defaults only replace absent keys, so a stored empty URL stays
     * empty. geminiModel alone also treats a blank value as missing.
     */
    private fun load() = Prefs(
        skin = runCatching { Skin.valueOf(sp.getString("skin", null) ?: "") }.getOrDefault(Skin.FANTASY),
        energy = runCatching { Energy.valueOf(sp.getString("energy", null) ?: "") }.getOrDefault(Energy.NORMAL),
        weltetecUrl = sp.getString("weltetecUrl", null) ?: "https://home.example",
        lunetaGames = sp.getString("lunetaGames", null) ?: "blue_archive,nte",
        leantimeUrl = sp.getString("leantimeUrl", null) ?: "",
        vikunjaUrl = sp.getString("vikunjaUrl", null) ?: "https://tasks.example",
        vikunjaInboxProjectId = sp.getLong("vikunjaInboxProjectId", 0L),
        categoryProjects = sp.getString("categoryProjects", null) ?: "",
        lastCategory = sp.getString("lastCategory", null) ?: "",
        calendarEnabled = sp.getBoolean("calendarEnabled", false),
        usageEnabled = sp.getBoolean("usageEnabled", false),
        usageUpload = sp.getBoolean("usageUpload", false),
        quickAddToTodoist = sp.getBoolean("quickAddToTodoist", true),
        lifeSleep = sp.getBoolean("lifeSleep", false),
        lifeSms = sp.getBoolean("lifeSms", false),
        lifeCalls = sp.getBoolean("lifeCalls", false),
        lifeLocation = sp.getBoolean("lifeLocation", false),
        lifeSteps = sp.getBoolean("lifeSteps", false),
        lifeCheckins = sp.getBoolean("lifeCheckins", false),
        recordingsUri = sp.getString("recordingsUri", null) ?: "",
        lifeUpload = sp.getString("lifeUpload", null) ?: "",
        morningHour = sp.getInt("morningHour", 7),
        morningMinute = sp.getInt("morningMinute", 30),
        eveningHour = sp.getInt("eveningHour", 21),
        eveningMinute = sp.getInt("eveningMinute", 15),
        updateRepoUrl = sp.getString("updateRepoUrl", null) ?: "https://git.example/owner/companion_app",
        geminiUrl = sp.getString("geminiUrl", null) ?: "",
        geminiFallbackUrl = sp.getString("geminiFallbackUrl", null) ?: "",
        geminiModel = sp.getString("geminiModel", null)?.takeIf { it.isNotBlank() } ?: "gemini-3.8-flash-high",
        geminiContextQuests = sp.getBoolean("geminiContextQuests", true),
    )

    /** Trwały znacznik „co już przetworzone”, zapisany w SharedPreferences pod `mark_<key>`. */
    fun mark(key: String): Long = sp.getLong("mark_$key", 0L)
    /**
     * apply writes to disk in the background, but mark sees the new value at once.
     */
    fun setMark(key: String, v: Long) = sp.edit().putLong("mark_$key", v).apply()

    fun update(f: (Prefs) -> Prefs) {
        // Transforms the in-memory snapshot; storage is not re-read first.
        val p = f(state.value)
        // Strings are trimmed and URLs lose trailing slashes, so " abc// " is stored as "abc". A
        // negative inbox id such as -5 becomes 0, and a blank model becomes the default.
        // lastCategory, recordingsUri and lifeUpload are stored untouched.
        sp.edit()
            .putString("skin", p.skin.name)
            .putString("energy", p.energy.name)
            .putString("weltetecUrl", p.weltetecUrl.trim().trimEnd('/'))
            .putString("lunetaGames", p.lunetaGames.trim())
            .putString("leantimeUrl", p.leantimeUrl.trim().trimEnd('/'))
            .putString("vikunjaUrl", p.vikunjaUrl.trim().trimEnd('/'))
            .putLong("vikunjaInboxProjectId", p.vikunjaInboxProjectId.coerceAtLeast(0L))
            .putString("categoryProjects", p.categoryProjects.trim())
            .putString("lastCategory", p.lastCategory)
            .putBoolean("calendarEnabled", p.calendarEnabled)
            .putBoolean("usageEnabled", p.usageEnabled)
            .putBoolean("usageUpload", p.usageUpload)
            .putBoolean("quickAddToTodoist", p.quickAddToTodoist)
            .putBoolean("lifeSleep", p.lifeSleep)
            .putBoolean("lifeSms", p.lifeSms)
            .putBoolean("lifeCalls", p.lifeCalls)
            .putBoolean("lifeLocation", p.lifeLocation)
            .putBoolean("lifeSteps", p.lifeSteps)
            .putBoolean("lifeCheckins", p.lifeCheckins)
            .putString("recordingsUri", p.recordingsUri)
            .putString("lifeUpload", p.lifeUpload)
            .putInt("morningHour", p.morningHour)
            .putInt("morningMinute", p.morningMinute)
            .putInt("eveningHour", p.eveningHour)
            .putInt("eveningMinute", p.eveningMinute)
            .putString("updateRepoUrl", p.updateRepoUrl.trim().trimEnd('/'))
            .putString("geminiUrl", p.geminiUrl.trim().trimEnd('/'))
            .putString("geminiFallbackUrl", p.geminiFallbackUrl.trim().trimEnd('/'))
            .putString("geminiModel", p.geminiModel.trim().ifBlank { "gemini-3.8-flash-high" })
            .putBoolean("geminiContextQuests", p.geminiContextQuests)
            .apply()
        // apply has already updated the in-memory preferences, so load reads the cleaned-up values
        // just written and emits them instead of p.
        state.value = load()
    }
}
