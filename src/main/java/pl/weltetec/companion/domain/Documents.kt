/*
 * Turns a document kind and a capture time into vault folder paths, file names, a note line and a
 * subject, all formatted in Time.zone, and normalises recipient keys.
 */
package pl.weltetec.companion.domain

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure rules for the documents flow — vault paths, ASCII file names,
 * the note text and the recipient whitelist.
 */
object Documents {
    /** Recipient key used when none is given. */
    const val DEFAULT_RECIPIENT = "tata"

    const val ROOT = "Companion"

    /**
     * DateTimeFormatter is immutable, so these shared formatters can be reused across calls.
     */
    private val month = DateTimeFormatter.ofPattern("yyyy-MM")
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm")
    private val day = DateTimeFormatter.ofPattern("d.MM.yyyy")

    /** DocumentFile navigation path: `Documents/Companion/<folder>/<YYYY-MM>/`. */
    fun relativeDir(kind: DocKind, at: Long): String =
        "Documents/$ROOT/${kind.folder}/${Instant.ofEpochMilli(at).atZone(Time.zone).format(month)}/"

    /** ASCII filename: `<kind>_<yyyy-MM-dd_HHmm>.<ext>` (+seq on collision). */
    fun fileName(kind: DocKind, at: Long, ext: String = "pdf", seq: Int = 1): String {
        // The stamp is precise to the minute, so two documents of one kind in the same minute
        // produce the same base, which seq tells apart.
        val base = "${kind.key}_${Instant.ofEpochMilli(at).atZone(Time.zone).format(stamp)}"
        // A seq of 1 or below adds no suffix, while seq 2 appends "-2" before the extension.
        val name = if (seq > 1) "$base-$seq" else base
        // Leading dots are stripped and the extension lowercased, so ".PDF" becomes "pdf".
        return "$name.${ext.trimStart('.').lowercase()}"
    }

    /** The note line: icon, label and date, plus the caption if it adds anything. */
    fun noteText(kind: DocKind, at: Long, caption: String?): String {
        val head = "${kind.icon} ${kind.label} · ${Instant.ofEpochMilli(at).atZone(Time.zone).format(day)}"
        val c = caption?.trim().orEmpty()
        // A null, blank or label-repeating caption (compared ignoring case) leaves just the head
        // line.
        return if (c.isEmpty() || c.equals(kind.label, ignoreCase = true)) head
        else "$head — $c"
    }

    /** Subject: the trimmed caption (max 120 chars), otherwise the label. */
    fun subject(kind: DocKind, caption: String?): String =
        caption?.trim()?.takeIf { it.isNotEmpty() }?.take(120) ?: kind.label

    /** Fail-closed whitelist: only short lowercase ASCII ids. */
    fun validRecipient(key: String?): String? =
        key?.trim()?.lowercase()?.takeIf { it.matches(Regex("^[a-z0-9_-]{1,32}$")) }
}
