/*
 * Classifies an attachment into a kind with an icon, cleans its file name and formats its byte
 * size, using no Android APIs. kindOf checks the MIME type first and falls back to the extension
 * table only for unrecognised types.
 */
package pl.weltetec.companion.domain.life

import java.util.Locale

// Pliki — domena czysta, bez Androida (typ z MIME/rozszerzenia,
// bezpieczna nazwa pliku, etykieta rozmiaru).
object Attachments {
    /** Maksymalny rozmiar pliku (200 MB). */
    const val MAX_BYTES: Long = 200L * 1024 * 1024

    enum class Kind(val icon: String) {
        IMAGE("🖼"), VIDEO("🎬"), AUDIO("🎙"), PDF("📄"), FILE("📎")
    }

    private val ext = mapOf(
        "jpg" to Kind.IMAGE, "jpeg" to Kind.IMAGE, "png" to Kind.IMAGE, "webp" to Kind.IMAGE, "heic" to Kind.IMAGE, "gif" to Kind.IMAGE,
        "mp4" to Kind.VIDEO, "mkv" to Kind.VIDEO, "webm" to Kind.VIDEO, "3gp" to Kind.VIDEO, "mov" to Kind.VIDEO,
        "m4a" to Kind.AUDIO, "mp3" to Kind.AUDIO, "ogg" to Kind.AUDIO, "opus" to Kind.AUDIO, "wav" to Kind.AUDIO, "amr" to Kind.AUDIO, "aac" to Kind.AUDIO,
        "pdf" to Kind.PDF,
    )

    /**
     * A null MIME becomes empty, so the extension decides; e.g. "application/octet-stream" with
     * "Scan.PDF" gives PDF.
     */
    fun kindOf(mime: String?, name: String): Kind {
        val m = mime.orEmpty().lowercase()
        return when {
            m.startsWith("image/") -> Kind.IMAGE
            m.startsWith("video/") -> Kind.VIDEO
            m.startsWith("audio/") -> Kind.AUDIO
            m == "application/pdf" -> Kind.PDF
            else -> ext[name.substringAfterLast('.', "").lowercase()] ?: Kind.FILE
        }
    }

    /** Sama nazwa pliku (bez katalogów), niedozwolone znaki zamienione na „_”, bez wiodących kropek, maks. 80 znaków. */
    fun safeName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Letters, digits, dot, underscore, space and hyphen survive; e.g. "x/a:b.txt" becomes
        // "a_b.txt".
        val s = base.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trim().trimStart('.')
        // The cut to 80 characters can drop the extension.
        return (s.ifEmpty { "plik" }).take(80)
    }

    fun size(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // Integer division truncates: 1536 gives "1 KB"; the Polish locale gives a decimal comma,
        // e.g. "1,5 MB".
        bytes < 1024L * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(Locale.forLanguageTag("pl"), bytes / 1024.0 / 1024.0)
    }
}
