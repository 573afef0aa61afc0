/*
 * Renders the expanded view of one note: a timestamp row with a two-step delete, the linked quest,
 * category and server-state chips, document-send status, the note text, file chips and media
 * actions. Every action goes through NotesViewModel or the Context. The caller owns confirmDelete,
 * which holds the id of the note awaiting delete confirmation, so only one note at a time can be
 * in confirm mode. Sync progress is read from the note's serverId and serverStatus and from each
 * file's uploaded flag.
 */
package pl.weltetec.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.data.NoteWithFiles
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.work.NotesStore

/** The expanded note's metadata and actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteDetailContent(
    item: NoteWithFiles,
    model: NotesViewModel,
    confirmDelete: MutableState<Long?>,
    titles: Map<String, String>,
    context: Context,
    uiState: UiState,
) {
    Column {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(
                Time.fmt(item.note.at),
                color = Palette.muted, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = Fonts.numbers),
            )
            // Tapping ✕ stores this note's id, which swaps it for confirm and cancel buttons. Both
            // of those reset the id to null, and confirm does so after calling model.delete.
            if (confirmDelete.value == item.note.id) {
                TermTextButton(onClick = { model.delete(item); confirmDelete.value = null }) {
                    Text("usuń reminder")
                }
                TermTextButton(onClick = { confirmDelete.value = null }) {
                    Text("anuluj")
                }
            } else {
                TermTextButton(onClick = { confirmDelete.value = item.note.id }) {
                    Text("✕")
                }
            }
        }

        // The quest this note is attached to.
        item.note.questUid?.let { uid ->
            val label = titles[uid] ?: "zadanie"
            // When the quest uid has no entry in titles, a generic label is shown instead of the
            // uid.
            Text("przy: $label", color = Palette.accent,
                style = MaterialTheme.typography.labelSmall)
        }
        // The row is built only when at least one chip will go in it.
        if (item.note.category != null || item.note.queued) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // CATEGORIES is searched by the pair's first element and its second is shown. An
                // unknown key such as "x" shows up as "x" itself.
                item.note.category?.let { cat ->
                    val emoji = NotesStore.CATEGORIES
                        .firstOrNull { it.first == cat }?.second ?: cat
                    Chip(emoji, Palette.muted)
                }
                // Per-state label for what the server did with the note.
                if (item.note.queued) {
                    // Branch order matters. While serverId is null the status is ignored, and any
                    // status not matched here, null included, falls through to the queue label.
                    val (label, color) = when {
                        item.note.serverId == null ->
                            "⏳ czeka na wysłanie" to Palette.yellow
                        item.note.serverStatus == "accepted" ->
                            "✓ przyjęte → zadanie" to Palette.accent
                        item.note.serverStatus == "done" ->
                            "✓ zrobione" to Palette.accent
                        item.note.serverStatus == "rejected" ->
                            "✗ odrzucone" to Palette.dim
                        else -> "📤 w kolejce notes.example" to Palette.blue
                    }
                    Chip(label, color)
                    val pending = item.files.count { !it.uploaded }
                    // The file count only shows once the note has a server id. With three files
                    // and one uploaded, the chip reads "pliki: 2".
                    if (item.note.serverId != null && pending > 0) {
                        Chip("⇅ pliki: $pending", Palette.yellow)
                    }
                }
            }
        }

        item.note.sendTo?.let { to ->
            val pendingFiles = item.files.count { !it.uploaded }
            val label = docStatus(
                to, item.note.serverId, item.note.serverStatus, pendingFiles)
            // Any status that begins with "error" turns the docStatus chip red; everything else,
            // null included, is blue.
            val color = if (item.note.serverStatus?.startsWith("error") == true)
                Palette.red else Palette.blue
            Chip(label, color)
        }
        // Blank or whitespace-only text is not drawn.
        if (item.note.text.isNotBlank()) {
            Text(item.note.text, style = MaterialTheme.typography.bodyMedium)
        }
        if (item.files.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { FileChipsContent(item) }
        }
        // Media actions: open, forward a copy, or send to the document recipient.
        val media = item.files.filter { it.kind == "PDF" || it.kind == "IMAGE" }
        // Only PDF and IMAGE files get these actions; other kinds appear only as chips.
        if (media.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TermTextButton(
                    onClick = { model.openFiles(context, media) },
                ) { Text("[▤ otwórz]") }
                // Each attachment is shared in its own call, not bundled into one share.
                TermTextButton(onClick = {
                    media.forEach { context.shareAttachment(it) }
                }) { Text("[forward]") }
                // Sending is offered only for notes that are not queued and only when a document
                // recipient is configured.
                if (!item.note.queued && uiState.prefs.docRecipient.isNotBlank()) {
                    // A docKind that byKey does not recognise falls back to INVOICE and shows
                    // INVOICE's lowercased label. Only a null docKind gets the fixed "jako
                    // faktura" text.
                    val kind = DocKind.byKey(item.note.docKind) ?: DocKind.INVOICE
                    // Without a stored kind the label stays neutral.
                    val kindLabel = if (item.note.docKind == null) "jako faktura" else kind.label.lowercase()
                    TermTextButton(onClick = {
                        model.sendAttachments(item, kind, uiState.prefs)
                    }) {
                        // A long kind label is cut to one line with an ellipsis so the button row
                        // stays on one line.
                        Text("[send → $kindLabel]", maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
