/*
 * Holds the app's fixed colors and maps each QuestType to a color and a one-character icon.
 */
package pl.weltetec.companion.ui

import androidx.compose.ui.graphics.Color
import pl.weltetec.companion.domain.QuestType

object Palette {
    // backgrounds
    val bg      = Color(0xFF0F1411)
    val surface = Color(0xFF161C18)
    val surface2= Color(0xFF0C0C0C)
    val fill    = Color(0xFF0D2A16)
    val border  = Color(0xFF1A4D1A)
    val borderBright = Color(0xFF2E8A45)
    // brand accents
    val accent  = Color(0xFF00FF66)   // primary
    val accent2 = Color(0xFF51FF77)   // ember
    /**
     * Alias of accent2, so ember and accent2 are always the same color.
     */
    val ember   = accent2
    // semantic
    val green   = accent
    val blue    = Color(0xFF3EA6FF)
    val red     = Color(0xFFFF3B3B)
    val yellow  = Color(0xFFFFC107)
    val muted   = Color(0xFF8FB89A)
    val soft    = Color(0xFFB7F7C8)
    val dim     = Color(0xFF4F7A5C)
    // text
    val text    = Color(0xFFD7FCE1)
    val strong  = Color(0xFFF0FFF4)

    /**
     * The when has no else branch, so adding a QuestType value stops compilation until it gets a
     * color here and an icon in typeIcon.
     */
    fun type(t: QuestType): Color = when (t) {
        QuestType.FIXED    -> blue
        QuestType.DEADLINE -> yellow
        QuestType.FLEXIBLE -> accent
        QuestType.OPTIONAL -> muted
        QuestType.WAITING  -> dim
    }

    fun typeIcon(t: QuestType): String = when (t) {
        QuestType.FIXED    -> "🔒"
        QuestType.DEADLINE -> "⏱"
        QuestType.FLEXIBLE -> "▸"
        QuestType.OPTIONAL -> "·"
        QuestType.WAITING  -> "⏸"
    }
}
