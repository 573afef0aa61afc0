/*
 * Turns a progress JSON element into optional per-track level data plus the adept daily text XP
 * figures.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Progress(
    val esper: Track?,
    val adept: Track?,
    val majster: Track?,
    val adeptDailyTextXp: Int? = null,
    val adeptDailyTextXpLimit: Int? = null,
) {
    companion object {
        private fun track(j: JsonElement?): Track? {
            // A missing element, or one for which obj() gives null, yields a null Track; absent
            // fields default to zero, so {"level":3} gives level 3 and zeros elsewhere.
            val obj = j?.obj() ?: return null
            return Track(obj["level"]?.int() ?: 0, obj["percent"]?.int() ?: 0,
                obj["totalXp"]?.long() ?: 0L, obj["xpIntoLevel"]?.int() ?: 0,
                obj["xpForNextLevel"]?.int() ?: 0)
        }
        fun parse(j: JsonElement): Progress {
            // The adept element is read once and used for both its track and its daily XP fields.
            val adept = j["adept"]
            return Progress(track(j["esper"]), track(adept), track(j["majster"]),
                adept["dailyTextXp"].int(), adept["dailyTextXpLimit"].int())
        }
    }
}
