package pl.weltetec.companion.domain

/** Podsumowanie miesiąca dla jednego miejsca pracy. */
data class WorkSummary(
    val workplaceId: String,
    val days: Int,
    val minutes: Int,
    val km: Double
)
