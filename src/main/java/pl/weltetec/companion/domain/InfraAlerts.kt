package pl.weltetec.companion.domain

/** Alerts block with per-level counts. */
data class InfraAlerts(
    val generatedAt: String?,
    val critical: Int,
    val warning: Int,
    val info: Int,
    val alerts: List<InfraAlert>,
) {
    /** Alerts ordered by level, then by title (case-insensitive). */
    val sorted: List<InfraAlert>
        get() = alerts.sortedWith(compareBy({ it.level.ordinal }, { it.title.lowercase() }))
}
