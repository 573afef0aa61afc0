/*
 * Defines event severity levels, each with a key and an icon.
 */
package pl.weltetec.companion.domain

enum class InfraLevel(val key: String, val icon: String) {
    CRITICAL("critical", "🔴"),
    WARNING("warning", "🟡"),
    INFO("info", "🔵"),
    ;

    companion object {
        /**
         * Matches keys case-insensitively; null or unknown input gives null.
         */
        fun parse(s: String?): InfraLevel? = entries.firstOrNull { it.key == s?.lowercase() }
    }
}
