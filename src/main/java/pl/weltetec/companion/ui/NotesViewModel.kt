/*
 * Backs the notes screen by joining the DAO's note and file streams into one live list, and runs
 * saving, deleting and document sending on the view model's scope. Save and send report their
 * outcome through a shared message flow and start a sync when something was queued. The voice
 * recorder lives as long as the view model.
 */
package pl.weltetec.companion.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.NoteWithFiles
import pl.weltetec.companion.data.NotesDao
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.work.DocumentStore
import pl.weltetec.companion.work.NotesStore
import pl.weltetec.companion.work.Scheduler

class NotesViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as CompanionApp
    private val dao: NotesDao = app.db.notes()

    /** All notes with their files. Observing the files too means a file added to an existing
     *  note re-emits here with the fresh link set and the list repaints. */
    val notes: StateFlow<List<NoteWithFiles>> = combine(dao.observeNotes(), dao.observeFiles()) { notes, files ->
        notes.map { n ->
            // Each note gets the files whose noteId matches its id; a note with no files gets an
            // empty list.
            NoteWithFiles(n, files.filter { it.noteId == n.id })
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no replay, a message emitted while nobody collects is dropped. The buffer of four lets
     * emit return without waiting on slow collectors.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val voice = NotesStore.Voice(application)

    fun save(
        text: String, uris: List<Uri>, temp: List<File>, questUid: String?,
        category: String?, queued: Boolean, onDone: () -> Unit,
    ): Job = viewModelScope.launch {
        // Nothing to save: leave without reporting completion
        if (text.isBlank() && uris.isEmpty() && temp.isEmpty()) return@launch
        val r = NotesStore.create(app, text, uris, temp, questUid, category = category, queued = queued)
        // Each suffix appears only when its case holds. Two added files, queued, with nothing
        // skipped, yields the note marker, " + 2 plików" and the queue suffix.
        messages.emit("📝 notatka" +
            (if (r.added > 0) " + ${r.added} plików" else "") +
            (if (queued) " → kolejka sync.example" else "") +
            (if (r.skipped.isNotEmpty()) " · pominięte: ${r.skipped.joinToString()}" else ""))
        // The message is emitted before the sync starts. onDone runs only after create has
        // returned.
        if (queued) Scheduler.syncNow(app)
        onDone()
    }

    /** Plik w tmp/ na zdjęcie albo wideo z aparatu; [ext] z kropką lub bez. */
    fun newCaptureFile(ctx: Context, ext: String): File = NotesStore.captureTarget(ctx, ext.removePrefix(".")).first

    /** Uri pliku z [newCaptureFile] dla aplikacji aparatu (FileProvider notatek). */
    fun captureUri(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + NotesStore.AUTHORITY_SUFFIX, f)

    fun delete(n: NoteWithFiles): Job = viewModelScope.launch {
        NotesStore.deleteNote(app, n.note.id)
    }

    fun sendDocument(n: NoteWithFiles, kind: DocKind, to: String): Job =
        viewModelScope.launch {
            // A null result means the document was queued. Any other value is shown as the
            // message, and no sync is started.
            val why = DocumentStore.send(app, n.note.id, kind, to)
            messages.emit(if (why == null) "📧 ${kind.label} → $to: w kolejce sync.example" else why)
            if (why == null) Scheduler.syncNow(app)
        }

    // A recording still running when the screen goes away is discarded
    override fun onCleared() {
        // The safe call deletes a file only when stop returns one.
        voice.stop()?.delete()
    }
}
