/*
 * Holds a level-progress snapshot: total XP, level, and progress toward the next level.
 */
package pl.weltetec.companion.integrations

data class Majster(
    val totalXp: Int,
    val level: Int,
    val percent: Int,
    val xpIntoLevel: Int,
    val xpForNextLevel: Int,
)
