/*
 * Immutable serializable record for one workplace: its work mode, optional matching patterns,
 * schedule window and logging flags.
 */
package pl.weltetec.companion.domain

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input and then take those defaults when decoded.
 */
@Serializable
data class Workplace(
    val id: String,
    val label: String,
    val icon: String,
    val mode: WorkMode,
    val areaPatterns: List<String> = emptyList(),
    val titlePatterns: List<String> = emptyList(),
    val scheduleWindowId: String? = null,
    val logHours: Boolean = false,
    val logKm: Boolean = false,
)
