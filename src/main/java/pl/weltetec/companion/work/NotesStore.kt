/*
 * Stores note attachments as files under filesDir/notes/<noteId>/ and the rows describing notes
 * and their files through the notes DAO. create inserts the note row and then passes content Uris
 * and already-written temp files to addFiles. addFiles copies or moves each accepted item into the
 * note's directory and records one file row for it. Camera captures and Voice recordings are first
 * written under notes/tmp, and FileProvider Uris are built from the package name plus the same
 * suffix that shareUri uses. File rows keep paths relative to filesDir, which fileOf resolves back
 * to absolute files.
 */
package pl.weltetec.companion.work

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.weltetec.companion.data.NoteEntity
import pl.weltetec.companion.data.NoteFileEntity
import pl.weltetec.companion.domain.life.Attachments
import pl.weltetec.companion.app

/**
 * Notatki: pliki materializowane do filesDir/notes/<noteId>/, metadane w bazie.
 */
object NotesStore {
    /** Sufiks authority FileProvidera notatek. */
    const val AUTHORITY_SUFFIX = ".notes"

    /**
     * Pairs of stored category key and display label with an emoji prefix.
     */
    val CATEGORIES = listOf("dom" to "🏠 dom", "projekty" to "🛠 projekty", "praca" to "💼 praca", "pomysly" to "💡 pomysły")

    private fun root(ctx: Context) = File(ctx.filesDir, "notes").apply { mkdirs() }
    private fun tmp(ctx: Context) = File(root(ctx), "tmp").apply { mkdirs() }

    /** Ścieżka pliku notatki na dysku. */
    fun fileOf(ctx: Context, f: NoteFileEntity) = File(ctx.filesDir, f.path)

    /** Miniatura obrazka (bok ok. 256 px); null, gdy pliku nie da się odczytać. */
    fun loadThumb(ctx: Context, f: NoteFileEntity): ImageBitmap? = runCatching {
        val path = fileOf(ctx, f).path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // The sample size doubles while halving once more still leaves the longer side at 256 px
        // or more. For a 4000x3000 image it goes 1, 2, 4, 8 and then stops, because 4000/16 = 250,
        // so the decode is about 500x375. If the bounds can't be read, the dimensions stay
        // non-positive and the sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) sample *= 2
        // A failed decode returns null, and the !! throws, which runCatching turns into a null
        // result.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })!!.asImageBitmap()
    }.getOrNull()

    fun shareUri(ctx: Context, f: NoteFileEntity): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + AUTHORITY_SUFFIX, fileOf(ctx, f))

    /** Cel na aparacie: plik w tmp/ + jego Uri. */
    fun captureTarget(ctx: Context, ext: String): Pair<File, Uri> {
        // The millisecond timestamp keeps successive capture names apart. The file isn't created
        // here; the camera app writes it through the returned Uri.
        val f = File(tmp(ctx), "capture-${System.currentTimeMillis()}.$ext")
        return f to FileProvider.getUriForFile(ctx, ctx.packageName + AUTHORITY_SUFFIX, f)
    }

    /**
     * The note or target id, the count of files stored, and a human-readable name plus reason for
     * each rejected input.
     */
    data class Result(val noteId: Long, val added: Int, val skipped: List<String>)

    /**
     * Zapisuje notatkę (+ opcjonalne pliki). Gdy `queued`, notatka dostaje clientId
     * i trafia do kolejki wysyłki.
     */
    suspend fun create(
        ctx: Context,
        text: String,
        uris: List<Uri> = emptyList(),
        tempFiles: List<File> = emptyList(),
        questUid: String? = null,
        callId: Long? = null,
        category: String? = null,
        queued: Boolean = false,
    ): Result = withContext(Dispatchers.IO) {
        val dao = ctx.app.db.notes()
        val id = dao.insert(NoteEntity(
            at = System.currentTimeMillis(),
            text = text.trim(),
            category = category,
            queued = queued,
            clientId = if (queued) UUID.randomUUID().toString() else null,
            questUid = questUid,
            callId = callId,
        ))
        /**
         * Files can only be attached after insert returns the generated id that names their
         * directory.
         */
        val r = addFiles(ctx, id, uris, tempFiles)
        /**
         * Queuing happens after the files are attached.
         */
        if (queued) ctx.app.repo.queueNote(id)
        Result(id, r.added, r.skipped)
    }

    /**
     * Dopycha pliki do ISTNIEJĄCEJ notatki. Limit 200 MB na plik; pliki
     * nieprzyjęte trafiają do `skipped` z powodem.
     */
    suspend fun addFiles(ctx: Context, noteId: Long, uris: List<Uri>, tempFiles: List<File> = emptyList()): Result =
        withContext(Dispatchers.IO) {
            val dao = ctx.app.db.notes()
            val dir = File(root(ctx), noteId.toString()).also { it.mkdirs() }
            var added = 0
            val skipped = mutableListOf<String>()

            for (u in uris) {
                val (name, size) = meta(ctx, u)
                // An unknown size counts as 0 and passes this check. copyCapped still enforces the
                // limit while streaming.
                if ((size ?: 0) > Attachments.MAX_BYTES) {
                    skipped += "$name (powyżej 200 MB)"; continue
                }
                val mime = ctx.contentResolver.getType(u)
                // The display name is sanitised and then made unique within the note directory, so
                // an existing attachment is never overwritten.
                val target = unique(dir, Attachments.safeName(name))
                runCatching {
                    ctx.contentResolver.openInputStream(u)!!.use { inp ->
                        target.outputStream().use { out -> copyCapped(inp, out) }
                    }
                }.onSuccess { copied ->
                    dao.insertFile(entity(ctx, noteId, target, name, mime, copied))
                    added++
                }.onFailure {
                    // Removes any partial copy left by a read failure or the size cap.
                    target.delete()
                    skipped += "$name (${it.message ?: "błąd odczytu"})"
                }
            }
            // pliki z kamery/mikrofonu (już na dysku) — przenieś do notatki
            for (t in tempFiles) {
                // Missing or empty captures, such as a cancelled camera shot, are discarded rather
                // than attached.
                if (!t.exists() || t.length() == 0L) { t.delete(); continue }
                val target = unique(dir, t.name)
                // renameTo fails across filesystems, so the code falls back to copying and then
                // deleting the source.
                if (!t.renameTo(target)) { t.copyTo(target, overwrite = false); t.delete() }
                dao.insertFile(entity(ctx, noteId, target, target.name, null, target.length()))
                added++
            }
            Result(noteId, added, skipped)
        }

    suspend fun deleteNote(ctx: Context, noteId: Long): Unit = withContext(Dispatchers.IO) {
        val dao = ctx.app.db.notes()
        // Files are removed before the rows, and the rows are deleted even if some files couldn't
        // be removed.
        File(root(ctx), noteId.toString()).deleteRecursively()
        dao.deleteFiles(noteId); dao.delete(noteId)
    }

    suspend fun deleteFile(ctx: Context, fileId: Long): Unit = withContext(Dispatchers.IO) {
        val dao = ctx.app.db.notes()
        // The row is looked up first because its path is needed to find the file on disk.
        dao.file(fileId)?.let { fileOf(ctx, it).delete() }
        dao.deleteFile(fileId)
    }

    // ── dyktafon (MediaRecorder) ──

    /** Stan nagrywania: plik + recorder; zwolnij przez stop(). */
    class Voice(private val ctx: Context) {
        private var rec: MediaRecorder? = null
        var file: File? = null
            private set
        /**
         * A recording is in progress exactly while a recorder is held.
         */
        val recording get() = rec != null

        fun start(): Boolean {
            // Calling start again while recording keeps the current session.
            if (recording) return true
            val f = File(tmp(ctx), "glos-${System.currentTimeMillis()}.m4a")
            // API 31 and above use the constructor that takes a Context.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            val ok = runCatching {
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioEncodingBitRate(64_000)
                r.setAudioSamplingRate(44_100)
                r.setOutputFile(f.absolutePath)
                // The setters run in the order the recorder requires (source, format, encoder,
                // settings, output), then prepare and start.
                r.prepare(); r.start()
                rec = r; file = f
            }.isSuccess
            // On any setup failure the recorder is released and the empty file is deleted, leaving
            // state untouched.
            if (!ok) { r.release(); f.delete(); return false }
            return true
        }
        /** Zatrzymaj i zwróć plik (null = nic nie nagrano/błąd). */
        fun stop(): File? {
            val r = rec ?: return null
            // Cleared before stopping so that recording reads false even if stop throws.
            rec = null
            val ok = runCatching { r.stop() }.isSuccess
            r.release()
            // Returns the file only when stop succeeded and data was written. Otherwise it deletes
            // the file and returns null.
            return file?.takeIf { ok && it.length() > 0 } ?: file?.also { it.delete() }.let { null }
        }
        /** Przerwij nagrywanie i usuń plik. */
        fun cancel() { stop()?.delete() }
    }

    // ── materializacja ──

    private fun copyCapped(inp: InputStream, out: OutputStream): Long {
        val buf = ByteArray(64 * 1024); var total = 0L; var n: Int
        while (inp.read(buf).also { n = it } >= 0) {
            total += n
            // The cap is checked before writing the chunk that would cross it. The exception
            // propagates to the caller's onFailure.
            if (total > Attachments.MAX_BYTES) error("powyżej 200 MB")
            out.write(buf, 0, n)
        }
        return total
    }

    private fun meta(ctx: Context, u: Uri): Pair<String, Long?> {
        // Falls back to the last path segment, or a generic name, when the provider gives no
        // display name.
        var name = u.lastPathSegment ?: "plik"; var size: Long? = null
        runCatching {
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    // SIZE may be null for providers that don't know the length.
                    if (!c.isNull(1)) size = c.getLong(1)
                } }
        }
        return name to size
    }

    private fun unique(dir: File, name: String): File {
        var f = File(dir, name); var i = 1
        // Inserts -1, -2 and so on before the extension: photo.jpg becomes photo-1.jpg. A name
        // without a dot gets bin as its extension, so notes becomes notes-1.bin.
        while (f.exists()) { f = File(dir, "${name.substringBeforeLast('.')}-$i.${name.substringAfterLast('.', "bin")}"); i++ }
        return f
    }

    private fun entity(ctx: Context, noteId: Long, f: File, name: String, mime: String?, size: Long): NoteFileEntity {
        // The MIME type comes from the provider if known, then from the file extension, then falls
        // back to a generic binary type.
        val m = mime ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
            ?: "application/octet-stream"
        return NoteFileEntity(
            noteId = noteId,
            path = f.relativeTo(ctx.filesDir).path,
            name = name,
            mime = m, sizeBytes = size,
            kind = Attachments.kindOf(m, name).name,
            createdAt = System.currentTimeMillis(),
        )
    }
}
