/*
 * Defines the work modes and maps free-form text to one of them.
 */
package pl.weltetec.companion.domain

import kotlinx.serialization.Serializable

/**
 * Tryb pracy. [Companion.parse] rozpoznaje nazwę bez względu na wielkość liter
 * i otaczające spacje; nieznana nazwa daje null.
 */
@Serializable
enum class WorkMode {
    FIXED,
    SEASONAL,
    LEARNING;

    companion object {
        /**
         * For example " Seasonal " gives SEASONAL, while null or an unknown name gives null.
         */
        fun parse(s: String?): WorkMode? = when (s?.trim()?.lowercase()) {
            "fixed" -> FIXED
            "seasonal" -> SEASONAL
            "learning" -> LEARNING
            else -> null
        }

    }
}
