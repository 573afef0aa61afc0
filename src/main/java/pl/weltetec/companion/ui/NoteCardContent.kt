/*
 * Renders one note as a card: a header row with its timestamp and delete buttons, then an optional
 * task link, status chips, body text and wrapped attachment chips. The shared confirmDelete state
 * holds at most one note id at a time, and which buttons the header shows depends on whether that
 * id is this note's. Every section below the header is drawn only when its data is present.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.data.NoteWithFiles

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NoteCardContent(
    item: NoteWithFiles,
    viewModel: NotesViewModel,
    confirmDelete: MutableState<Long?>,
    titles: Map<String, String>
) {
    Column(modifier = Modifier,
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        Row(
              verticalAlignment = Alignment.CenterVertically
          ) {
            // The weight makes the timestamp take all spare width, so the buttons sit at the right
            // end of the row.
            androidx.compose.material3.Text(text = (pl.weltetec.companion.domain.Time.fmt(item.note.at)),
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontFamily = pl.weltetec.companion.ui.Fonts.numbers),
                modifier = Modifier.weight(1.0f), color = pl.weltetec.companion.ui.Palette.muted)
            // A second tap on a note asks for confirmation before deleting it
            if (confirmDelete.component1() != item.note.id) {
                TermTextButton(confirmDeleteAction(item, confirmDelete), text = `ComposableSingletons$NotesScreenKt`.`lambda$1347813926`)
            } else {
                // When this note is the pending one, two buttons replace the first one, built from
                // the view model and the same shared state.
                TermTextButton(requestDeleteAction(viewModel, item, confirmDelete), text = `ComposableSingletons$NotesScreenKt`.`lambda$1719919887`)
                TermTextButton(cancelDeleteAction(confirmDelete), text = `ComposableSingletons$NotesScreenKt`.`lambda$1099836472`)
            }
        }
        // Copying to a local val lets the null check smart-cast it for the map lookup.
        val questUid = item.note.questUid;
        if (questUid != null) {
            // A task id missing from titles still shows the line, with a generic fallback word in
            // place of the title.
            val title = titles.get(questUid);
            androidx.compose.material3.Text(text = ("przy: " + (title ?: "zadanie")),
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall, color = pl.weltetec.companion.ui.Palette.accent)
        }
        // This outer check keeps an empty spaced row from being drawn when neither chip would
        // appear.
        if (item.note.category != null || item.note.queued) {
            Row(
                  horizontalArrangement = Arrangement.spacedBy(6.dp),
                  verticalAlignment = Alignment.Top
              ) {
                val category = item.note.category;
                if (category != null) {
                    // CATEGORIES is searched by the pair's first element, and the second is shown;
                    // an unknown key such as "x" is shown raw as "x".
                    val label = pl.weltetec.companion.work.NotesStore.CATEGORIES
                        .firstOrNull {
    it.first == category
}?.second;
                    pl.weltetec.companion.ui.Chip(label ?: category, pl.weltetec.companion.ui.Palette.muted)
                }
                if (item.note.queued) {
                    // A missing serverId wins over any status, so an unsent note reads as waiting.
                    // A null or unrecognised status falls through to the final in-queue chip.
                    val qp = if (item.note.serverId == null) 
                         kotlin.Pair<String, Color>(
                           "⏳ czeka na wysłanie", pl.weltetec.companion.ui.Palette.yellow)
                        else if (item.note.serverStatus == "accepted") 
                             kotlin.Pair<String, Color>("✓ przyjęte → zadanie", pl.weltetec.companion.ui.Palette.accent)
                            else if (item.note.serverStatus == "done") 
                                 kotlin.Pair<String, Color>("✓ zrobione", pl.weltetec.companion.ui.Palette.accent)
                                else if (item.note.serverStatus == "rejected") 
                                     kotlin.Pair<String, Color>("✗ odrzucone", pl.weltetec.companion.ui.Palette.dim)
                                    else 
                                         kotlin.Pair<String, Color>("📤 w kolejce notes.example", pl.weltetec.companion.ui.Palette.blue)
                    pl.weltetec.companion.ui.Chip(qp.component1(), qp.component2())
                    // Example: three files with one uploaded gives pending 2, shown only once the
                    // note has a serverId.
                    val pending = item.files.count {
    !it.uploaded
};
                    if (item.note.serverId != null && pending > 0) {
                        pl.weltetec.companion.ui.Chip("⇅ pliki: $pending", pl.weltetec.companion.ui.Palette.yellow)
                    }
                }
            }
        }
        // Text that is empty or only whitespace is skipped rather than drawn as a blank line.
        if (!(item.note.text.isBlank())) {
            androidx.compose.material3.Text(text = (item.note.text),
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        }
        // FlowRow wraps the file chips onto new lines as needed, with 6 dp gaps both ways.
        if (item.files.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 6.dp)
            ) {
                pl.weltetec.companion.ui.noteFileChips(item)
            }
        }
    }
}
