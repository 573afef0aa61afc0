/*
 * Renders the notes tab and the dialog for writing a new note. NotesScreen collects the view
 * model's note list and filters it by category and by a case-insensitive search. It shows each
 * note as an expandable row with attachment thumbnails and a delete confirmation.
 * NoteComposerDialog gathers text, a category, a queue flag and attachments: camera captures and
 * voice recordings are kept as temporary files, while picked documents stay as URIs. It then hands
 * everything to the view model's save. docStatus turns a document's sending state into one status
 * line for a recipient.
 */
package pl.weltetec.companion.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pl.weltetec.companion.data.NoteFileEntity
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.life.Attachments
import pl.weltetec.companion.work.NotesStore
import java.io.File

/** Filtr kategorii: notatki będące dokumentami (docKind != null). */
private const val DOCS = "__docs"

/** Miniatura załącznika: obraz → podgląd, inne pliki → ikona, nazwa i rozmiar. Klik otwiera plik. */
@Composable
fun AttachmentThumb(f: NoteFileEntity) {
    val ctx = LocalContext.current
    // An unknown kind string falls back to FILE instead of throwing, so every attachment still
    // gets an icon.
    val kind = runCatching { Attachments.Kind.valueOf(f.kind) }.getOrDefault(Attachments.Kind.FILE)
    // The thumbnail is loaded once per attachment id, off the main thread. Until it arrives, and
    // always for non-image kinds, the value stays null and the text tile below is shown instead.
    val bmp by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, f.id) {
        if (kind == Attachments.Kind.IMAGE)
            value = withContext(Dispatchers.IO) { NotesStore.loadThumb(ctx, f) }
    }
    // Opens the file in whatever app handles its MIME type and grants that app read access to the
    // URI. runCatching swallows the failure when no app can open it, so the tap then does nothing.
    val open: () -> Unit = {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(NotesStore.shareUri(ctx, f), f.mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
    // bmp is a delegated state property, so no smart cast applies and the next line needs the
    // non-null assertion.
    if (bmp != null) {
        Image(bmp!!, f.name, Modifier.size(72.dp).clip(RoundedCornerShape(4.dp))
            .border(1.dp, Palette.border, RoundedCornerShape(4.dp)).clickable { open() },
            contentScale = ContentScale.Crop)
    } else {
        Column(Modifier.border(1.dp, Palette.border, RoundedCornerShape(4.dp))
            .clickable { open() }.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // The icon and name are cut together to 36 characters, so a long name shortens rather
            // than widening the tile.
            Text("${kind.icon} ${f.name}".take(36), style = MaterialTheme.typography.bodySmall)
            Text(Attachments.size(f.sizeBytes), color = Palette.dim,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = Fonts.numbers))
        }
    }
}

/** Dialog nowej notatki: tekst, kategoria, załączniki (zdjęcie, wideo, pliki, dyktafon). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NoteComposerDialog(
    questUid: String?,
    questTitle: String?,
    onDismiss: () -> Unit,
    nvm: NotesViewModel = viewModel(),
    initialCategory: String? = null,
    initialQueued: Boolean = false,
) {
    val ctx = LocalContext.current
    var text by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(initialCategory) }
    var queued by remember { mutableStateOf(initialQueued) }
    // Picked documents stay as URIs. Camera shots and recordings go into temp as real files that
    // this dialog must delete itself if the note is not saved.
    val uris = remember { mutableStateListOf<Uri>() }
    val temp = remember { mutableStateListOf<File>() }
    // Holds the file handed to the camera app until its result arrives.
    var capture by remember { mutableStateOf<File?>(null) }
    var recording by remember { mutableStateOf(false) }
    var seconds by remember { mutableStateOf(0) }

    // On success the captured file joins temp; on cancel it is deleted. Either way capture is
    // cleared, so a later result cannot reuse it.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        capture?.let { if (ok) temp.add(it) else it.delete() }; capture = null
    }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        capture?.let { if (ok) temp.add(it) else it.delete() }; capture = null
    }
    // Picks are appended, so repeated picks accumulate; an empty pick adds nothing.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { picked -> uris += picked }
    // Recording starts only once permission is granted. The result of voice.start becomes the
    // flag, so a failed start leaves the button idle.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) recording = nvm.voice.start()
    }
    // licznik sekund nagrania; zerowany przy każdej zmianie stanu nagrywania
    LaunchedEffect(recording) { seconds = 0; while (recording) { delay(1000); seconds++ } }
    // Leaving the composition in any way cancels an unfinished recording, so the recorder is never
    // left running after the dialog closes.
    DisposableEffect(Unit) { onDispose { nvm.voice.cancel() } }

    // Tapping outside or pressing back is ignored while recording; otherwise the temporary files
    // are deleted before closing. Save copies both lists and closes the dialog only from its
    // callback. Save and cancel are both disabled while recording.
    AlertDialog(
        onDismissRequest = { if (!recording) { temp.forEach { it.delete() }; onDismiss() } },
        title = { Text(if (questTitle != null) "📝 notatka: „$questTitle”" else "📝 nowa notatka") },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(120.dp),
                    label = { Text("co chcesz sobie zapisać?") })
                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A fresh capture file is created and remembered before launching the camera,
                    // so the result callback knows which file to keep or delete.
                    TermButton(onClick = {
                        val f = nvm.newCaptureFile(ctx, ".jpg"); capture = f
                        photo.launch(nvm.captureUri(ctx, f))
                    }) { Text("📷 zdjęcie") }
                    TermButton(onClick = {
                        val f = nvm.newCaptureFile(ctx, ".mp4"); capture = f
                        video.launch(nvm.captureUri(ctx, f))
                    }) { Text("🎬 wideo") }
                    TermButton(onClick = { files.launch(arrayOf("*/*")) }) { Text("📎 pliki") }
                    // One button toggles recording. While recording, it stops and adds the
                    // recorded file to temp. Otherwise it starts directly if the permission is
                    // already held, or asks for it and leaves the start to the mic callback.
                    TermButton(onClick = {
                        if (recording) { recording = false; nvm.voice.stop()?.let { temp += it } }
                        else if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                            { recording = nvm.voice.start() }
                        else mic.launch(android.Manifest.permission.RECORD_AUDIO)
                    }) { Text(if (recording) "■ stop ${seconds}s" else "🎙 dyktafon") }
                }
                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // null is a real choice meaning no category, labelled "bez kategorii". The
                    // mark compares by equality, so exactly one entry is marked.
                    (NotesStore.CATEGORIES + (null to "bez kategorii")).forEach { (c, label) ->
                        TermButton(onClick = { category = c }) {
                            Text((if (category == c) "◉ " else "○ ") + label)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Here queued only switches the hint texts; its value is passed on to save.
                    Switch(queued, { queued = it })
                    Text(if (queued) "  📤 do kolejki na companion.example (weryfikacja → zadanie)" else "  tylko w telefonie",
                        color = if (queued) Palette.accent else Palette.muted, style = MaterialTheme.typography.bodySmall)
                }
                // Temp files are listed by file name. Picked URIs use their last path segment cut
                // after its final slash, e.g. "primary:Download/a.pdf" shows "a.pdf", or "plik"
                // when the URI has no path.
                val attached = temp.map { it.name } + uris.map { it.lastPathSegment?.substringAfterLast('/') ?: "plik" }
                if (attached.isNotEmpty()) Text("załączniki: ${attached.joinToString(" · ")}",
                    Modifier.padding(top = 6.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                Text(if (queued) "Tekst i pliki pójdą na companion.example (twój serwer); kopia zostaje w telefonie."
                     else "Pliki zostają w telefonie (kopia w prywatnym katalogu aplikacji), max 200 MB na plik.",
                    Modifier.padding(top = 4.dp), color = Palette.dim, style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = {
            TermButton(onClick = {
                nvm.save(text, uris.toList(), temp.toList(), questUid, category, queued) { onDismiss() }
            }, enabled = !recording) { Text("zapisz") }
        },
        dismissButton = {
            TermTextButton(onClick = { temp.forEach { it.delete() }; onDismiss() }, enabled = !recording) { Text("anuluj") }
        },
    )
}

/** Opis stanu wysyłki dokumentu do adresata [to]. */
fun docStatus(to: String, serverId: Long?, status: String?, pendingFiles: Int): String = when {
    // Branch order matters: an explicit status wins over the server id and the pending count. So a
    // sent or failed document shows that outcome even while files are still counted.
    status == "sent" -> "✓ wysłane do: $to"
    // Any status starting with "error" is shown without an "error: " prefix, e.g. "error: timeout"
    // for "jan" gives "✗ jan: timeout"; a bare "error" is shown as is.
    status != null && status.startsWith("error") -> "✗ $to: ${status.removePrefix("error: ")}"
    status == "send_failed" -> "⚠ $to: serwer nie wysłał (ponowi)"
    // Without a server id the document is still waiting; only after it has one do pending files or
    // the default line apply.
    serverId == null -> "⏳ $to: czeka na companion.example"
    pendingFiles > 0 -> "⇅ $to: wysyłam plik"
    else -> "📤 $to: companion.example wysyła"
}

/**
 * Shows the notes list with its toolbar. Composing, search text and the note awaiting delete
 * confirmation are held here and reset when the screen leaves composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NotesScreen(s: UiState, nvm: NotesViewModel = viewModel()) {
    val notes by nvm.notes.collectAsState()
    var composing by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Id of the one note whose delete dialog is open, or null when none is.
    var confirmDelete by remember { mutableStateOf<Long?>(null) }

    // quest_uid → tytuł
    val quests: List<Quest> = s.quests
    // The uid-to-title map is rebuilt only when the quest list changes.
    val titles = remember(quests) { quests.associate { it.uid to it.title } }

    if (composing)
        // The composer gets this screen's view model instance rather than resolving its own.
        NoteComposerDialog(null, null, { composing = false }, nvm)

    val ctx = LocalContext.current
    // Kept across recompositions and shared between the host and the "+ zgłoszenie" button;
    // messages from the host go to the view model's messages.
    val docs = remember { DocFlow() }
    DocumentFlowHost(docs, s.prefs, { nvm.messages.tryEmit(it) })

    val catState = remember { mutableStateOf<String?>(null) }
    var cat by catState
    // A null category shows everything. DOCS matches any note with a docKind, whatever its
    // category; any other value needs an exact match. A blank query passes all notes. Otherwise
    // the note text or any attachment name must contain it, so "faktura" finds a note with
    // "Faktura.pdf" even when its text lacks the word.
    val shown = notes.filter { n ->
        (cat == null || n.note.category == cat || (cat == DOCS && n.note.docKind != null)) &&
            (query.isBlank() || n.note.text.contains(query, ignoreCase = true) ||
                n.files.any { it.name.contains(query, ignoreCase = true) })
    }

    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TermButton(onClick = { composing = true }) { Text("+ notatka") }
                TermButton(onClick = { docs.scan() }) { Text("+ zgłoszenie") }
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                singleLine = true, label = { Text("szukaj w notatkach") })
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                with(NotesScreenCategoryChips(catState)) { Content() }
            }
        }
        // Separates having no notes at all from a filter that matches nothing.
        if (shown.isEmpty()) item { Text(if (notes.isEmpty()) "brak notatek" else "brak wyników") }
        // Keying by note id keeps each row's expanded state with its note when filtering removes
        // or reorders rows.
        items(shown, key = { "n-${it.note.id}" }) { d ->
            var open by remember(d.note.id) { mutableStateOf(false) }
            Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TermTextButton(onClick = { open = !open }) {
                        // The collapsed title is the first line cut to 40 characters. Empty text
                        // gives an empty title, since lineSequence always yields at least one
                        // line.
                        Text((if (open) "▾ " else "▸ ") + d.note.text.lineSequence().first().take(40))
                    }
                    TermTextButton(onClick = { confirmDelete = d.note.id }) { Text("usuń") }
                }
                // The quest line appears only when the note has a uid that is present in the
                // current quests.
                d.note.questUid?.let { uid -> titles[uid] }?.let {
                    Text("↳ $it", style = MaterialTheme.typography.labelSmall, color = Palette.dim)
                }
                d.note.sendTo?.let { to ->
                    Text(docStatus(to, d.note.serverId, d.note.serverStatus, d.files.count { !it.uploaded }),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (d.note.serverStatus?.startsWith("error") == true) Palette.red else Palette.blue)
                }
                if (open) {
                    Text(d.note.text, Modifier.padding(top = 2.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        d.files.forEach { AttachmentThumb(it) }
                    }
                }
                // The dialog is declared inside the matching row, so only that note's row shows
                // it. Confirming deletes the note and clears the id.
                if (confirmDelete == d.note.id) AlertDialog(
                    onDismissRequest = { confirmDelete = null },
                    title = { Text("usunąć notatkę?") },
                    confirmButton = { TermButton(onClick = {
                        nvm.delete(d)
                        confirmDelete = null
                    }) { Text("usuń") } },
                    dismissButton = { TermTextButton(onClick = { confirmDelete = null }) { Text("anuluj") } },
                )
            }
        }
        // The empty trailing item leaves a blank line below the last note.
        item { Text("") }
    }
}
