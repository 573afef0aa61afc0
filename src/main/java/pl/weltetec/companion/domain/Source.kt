package pl.weltetec.companion.domain

/** Pochodzenie Questu. */
enum class Source { MANUAL, TODOIST, LEANTIME, CALENDAR, LUNETA, WELTETEC, VIKUNJA }
