/*
 * Renders a scrollable Gemini or AI Coach conversation panel from the screen state and a GeminiUi
 * snapshot, and sends every user action to the view model. The draft text is local Compose state
 * seeded from u.initialDraft. Sending hands the draft to vm.sendGemini and then clears it. Each
 * assistant reply has a confirm button that builds a daily recommendation from the focus quest and
 * all turns, then passes both to vm.confirmGeminiProposal.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.weltetec.companion.secrets.SecretStore

// ─── Gemini dialogue ──────────────────────────────────────────────────

@Composable
fun GeminiDialog(s: UiState, u: MainViewModel.GeminiUi, vm: MainViewModel) {
    // Keying remember on u.initialDraft resets the field whenever the view model supplies a new
    // initial draft, while user edits survive ordinary recompositions.
    var input by remember(u.initialDraft) { mutableStateOf(u.initialDraft) }
    // Setup counts as missing only when the backend URL is blank and no token is stored, so either
    // one alone enables sending.
    val needsSetup = s.prefs.geminiUrl.isBlank() &&
        !vm.hasSecret(SecretStore.Key.WELTETEC_TOKEN)
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item {
            Text(
                if (u.context == MainViewModel.GeminiContext.COACH) "AI Coach" else "Gemini",
                color = Accent2, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Text(
                if (u.context == MainViewModel.GeminiContext.COACH)
                    "Coach używa bazy API przy każdym pytaniu."
                else
                    "W trybie FULL rozmowa jest wspierana backendem funkcyjnym i Twoim lokalnym stanem.",
                color = Dim, fontSize = 12.sp
            )
        }
        if (needsSetup) item {
            Text(
                "Ustaw URL backendu oraz token w ekranie Ustawienia, zanim Gemini odpowie pełnym kontekstem.",
                color = Danger, fontSize = 13.sp
            )
        }
        // The quest shortcut appears only when a focus quest is set, and it asks about that quest
        // directly without using the typed draft.
        u.focusQuest?.let { q ->
            item {
                OutlinedButton(
                    onClick = { vm.askGeminiAboutQuest(q) },
                    colors = ButtonDefaults.buttonColors(containerColor = CardBg)
                ) {
                    Text("Zapytaj Gemini o wyzwanie: ${q.title}", fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Np.: przygotuj mi plan na dziś, dziś mam stres i chcę lekki dzień") }
            )
        }
        item {
            // Sending needs both completed setup and a non-blank draft, so whitespace-only text is
            // never sent; the field is cleared right after the view model receives the text.
            Button(
                onClick = { vm.sendGemini(input); input = "" },
                enabled = !needsSetup && input.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PurpleD),
                modifier = Modifier.fillMaxWidth()
            ) { Text("WYŚLIJ", fontWeight = FontWeight.Bold) }
        }
        // Each card is keyed by role plus the text's hash, so cards keep their identity as turns
        // are added.
        items(u.turns, key = { "${it.role}-${it.text.hashCode()}" }) { turn ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (turn.role == "user") PurpleD else CardBg
                )
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text(if (turn.role == "user") "Ty" else "Gemini",
                        color = Dim, fontSize = 11.sp)
                    Text(turn.text, color = TextC, fontSize = 14.sp)
                    // Only turns whose role is exactly "assistant" get the confirm button; any
                    // other non-"user" role is still labelled Gemini but has no button.
                    if (turn.role == "assistant") {
                        // The recommendation is derived from the whole conversation in u.turns,
                        // not just this reply, and may be null; the clicked turn is passed
                        // alongside it.
                        OutlinedButton(onClick = {
                            val recommendation = pl.weltetec.companion.ai.GeminiInferenceGuard.dailyRecommendationOrNull(
                                focusQuest = u.focusQuest,
                                turns = u.turns
                            )
                            vm.confirmGeminiProposal(turn, recommendation)
                        }) { Text("POTWIERDŹ I DODAJ") }
                    }
                }
            }
        }
        // The trailing spacer keeps the last card clear of the list's bottom edge.
        item { Spacer(Modifier.height(20.dp)) }
    }
}
