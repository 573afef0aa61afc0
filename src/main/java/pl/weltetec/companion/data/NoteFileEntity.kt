package pl.weltetec.companion.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// Plik podpięty do notatki.
@Entity(tableName = "note_files")
data class NoteFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(index = true) val noteId: Long,
    val path: String,
    val name: String,
    val mime: String,
    val sizeBytes: Long,
    val kind: String,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "0") val uploaded: Boolean = false,
)
