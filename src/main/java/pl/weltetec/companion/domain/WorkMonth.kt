package pl.weltetec.companion.domain

import java.time.YearMonth

/** Jeden miesiąc = wpisy do podglądu + podsumowanie. */
data class WorkMonth(
    val month: YearMonth,
    val entries: List<WorkEntry>,
    val summary: List<WorkSummary>
)
