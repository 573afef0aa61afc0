/*
 * Renders the top of a lazy list as one item: a plan badge, a progress block, pending task
 * handovers, a skill summary and a chaos bar. It reads two sources. The passed UiState supplies
 * most values, and its server snapshot takes priority over local values. ServerCache.state is
 * collected as Compose state, so the handover and skill blocks recompose whenever the cache emits.
 * Answers to handovers go back through model.respondProposal; this composable changes no state
 * itself.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.work.ServerCache

@Composable
fun LazyItemScope.NowHeader(
    state: UiState,
    model: MainViewModel,
) {
                    Spacer(Modifier.height(8.dp))
                    PlanBadge(state)
                    // ─── POSTĘP ────────────────────────────────────────────────────────────────
                    // gdy server podał postęp usera — pokazujemy go; inaczej fallback: bohater + najlepsza profesja
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The server's progress figures win when present; otherwise the local
                            // hero and professions are shown.
                            val majster = state.server?.majster
                            if (majster != null) {
                                Text(
                                    "${state.lex.hero} · ${state.lex.level} ${majster.level}",
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Bar("", majster.percent, Palette.ember,
                                    "${majster.xpIntoLevel}/${majster.xpForNextLevel} ${state.lex.xp}")
                            } else {
                                // Picks the profession with the highest level and breaks ties by
                                // progress into that level. For example, level 3 with 120 scores
                                // 30120 and beats level 2 with 9000, which scores 29000. Level
                                // comes first only while into stays below 10,000. An empty map
                                // gives null, which drops the suffix.
                                val prof = state.professions.entries.maxByOrNull { it.value.level * 10_000 + it.value.into }
                                // The profession name is appended only for a best level above
                                // zero, so a hero with no trained profession shows just the hero
                                // level.
                                Text(
                                    "${state.lex.hero} · ${state.lex.level} ${state.hero.level}" +
                                            (if (prof != null && prof.value.level > 0) " · ${state.lex.professions[prof.key]}" else ""),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Bar("", state.hero.percent, Palette.ember,
                                    "${state.hero.into}/${state.hero.forNext} ${state.lex.xp}")
                            }
                        }
                    }
                    // ─── PRZEKAZANE ZADANIA (oczekują akceptacji) ─────────────────────────────
                    val serverState by ServerCache.state.collectAsState()
                    // Emits one block per incoming handover, and an empty list adds nothing.
                    // Accepting passes true to respondProposal and rejecting passes false.
                    for (p in serverState.incoming) {
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text("🤝 ${p.fromName} przekazuje Ci zadanie: ${p.title}", style = MaterialTheme.typography.bodyMedium)
                            p.note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TermButton({ model.respondProposal(p, true) }) { Text("przyjmuję") }
                                TermOutlinedButton({ model.respondProposal(p, false) }) { Text("odrzucam") }
                            }
                        }
                    }
                    // ─── ADEPT / ESPER / TEKST DZIŚ + LIMIT ───────────────────────────────────
                    val progress = serverState.progress
                    if (progress != null) {
                        // listOfNotNull drops each missing piece. The daily text entry needs both
                        // the amount and the limit. With only adept at level 4 and 50%, the line
                        // reads "Adept 4 (50%)". If every piece is null, an empty Text is still
                        // emitted.
                        val parts = listOfNotNull(
                            progress.adept?.let { "Adept ${it.level} (${it.percent}%)" },
                            progress.esper?.let { "Esper ${it.level} (${it.percent}%)" },
                            if (progress.adeptDailyTextXp != null && progress.adeptDailyTextXpLimit != null)
                                "tekst dziś ${progress.adeptDailyTextXp}/${progress.adeptDailyTextXpLimit} XP" else null
                        )
                        Text(
                            parts.joinToString("  ·  "), color = Palette.soft,
                            style = MaterialTheme.typography.labelSmall.copy(fontFamily = Fonts.numbers)
                        )
                    }
                    // ─── CHAOS BAR ────────────────────────────────────────────────────────────
                    val sc = state.server?.chaos
                    // With a server score of 42, that value is used. Without one, the local chaos
                    // value fills the bar.
                    val chaosN = sc?.score ?: state.chaos.value   // score z serwera, inaczej lokalny
                    Bar(
                        "${state.lex.chaos}${sc?.levelLabel?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}", chaosN,
                        if (chaosN >= 60) Palette.red else if (chaosN >= 30) Palette.yellow else Palette.green,
                        sc?.yesterday?.let { "$chaosN% (wczoraj $it%)" }
                    )
                    // Shown only when the server chaos data names a biggest item with a wayDown
                    // value.
                    sc?.biggest?.wayDown?.let { Text("↓ $it", color = Palette.green, style = MaterialTheme.typography.bodySmall) }
}
