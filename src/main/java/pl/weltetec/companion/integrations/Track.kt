/*
 * Serializable snapshot of level progress, including total and per-level experience.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.Serializable

@Serializable
data class Track(
    val level: Int,
    val percent: Int,
    val totalXp: Long,
    val xpIntoLevel: Int,
    val xpForNextLevel: Int,
)
