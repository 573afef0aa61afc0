/*
 * Builds the header block of the notes list inside a lazy list item, tying each control to state
 * held by the caller. Typing writes query, the editor button raises composing, and the document
 * buttons delegate to docs. The chips write cat through NotesScreenCategoryChips, which shares the
 * same state object.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Treść item{} listy na ekranie notatek: wyszukiwarka, akcje dokumentów i filtry kategorii.
private class NotesScreenItemContent(
    private val query: MutableState<String>,
    private val composing: MutableState<Boolean>,
    private val docs: DocFlow,
    private val uiState: UiState,
    private val cat: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Wyszukiwarka i przycisk nowej notatki.
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field shows query.value and writes every edit straight back, so the caller's
            // state holds the text; weight(1f) gives it the width the button leaves.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("Szukaj / nowa notatka") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.size(8.dp))
            // This only sets composing to true, and nothing here sets it back.
            TermButton(onClick = { composing.value = true }) { Text("Terminal-edytor") }
        }
        Row(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TermOutlinedButton(onClick = { docs.scan() }) { Text("Skanuj dokument") }
            // A blank or whitespace-only docRecipient hides the invoice button; otherwise the same
            // value goes to invoiceTo and into the label.
            if (uiState.prefs.docRecipient.isNotBlank()) {
                TermOutlinedButton(onClick = { docs.invoiceTo(uiState.prefs.docRecipient) }) { Text("Faktura → ${uiState.prefs.docRecipient}") }
            }
        }
        FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // with puts the chips' Content extension in scope on this FlowRowScope; a new chips
            // object is made on each recomposition, but it holds only the shared cat.
            with(NotesScreenCategoryChips(cat)) { Content() }
        }
        Text(
            "Także: Udostępnij → Companion z galerii, PDF-a czy maila.",
            color = Palette.dim, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
