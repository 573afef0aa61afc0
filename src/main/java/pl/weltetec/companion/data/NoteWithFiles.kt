package pl.weltetec.companion.data

import androidx.room.Embedded
import androidx.room.Relation

// Notatka + dołączone pliki (1:N).
data class NoteWithFiles(
    @Embedded val note: NoteEntity,
    @Relation(parentColumn = "id", entityColumn = "noteId")
    val files: List<NoteFileEntity>
)
