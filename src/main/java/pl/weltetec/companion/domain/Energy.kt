package pl.weltetec.companion.domain

/** Energy level. */
enum class Energy { LOW, NORMAL, HIGH }
